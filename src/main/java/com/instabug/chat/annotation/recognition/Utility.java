package com.instabug.chat.annotation.recognition;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Path helpers for recognition, all working in the 28x28 grid.
 */
public abstract class Utility {

    private static final float GRID = 28;

    /**
     * Scales a copy of the path, keeping its aspect ratio, so its larger side spans the grid, and
     * centers it there.
     */
    public static Path resizePath(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        float scale = GRID / Math.max(1, Math.max(bounds.width(), bounds.height()));
        Matrix matrix = new Matrix();
        matrix.setTranslate(-bounds.centerX(), -bounds.centerY());
        matrix.postScale(scale, scale);
        matrix.postTranslate(GRID / 2, GRID / 2);
        Path resized = new Path();
        path.transform(matrix, resized);
        return resized;
    }

    /**
     * Returns a copy of the path turned clockwise by the given degrees about the grid center; the
     * given path is left as is.
     */
    public static Path rotatePath(Path path, int angle) {
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, GRID / 2, GRID / 2);
        Path rotated = new Path();
        path.transform(matrix, rotated);
        return rotated;
    }
}
