/*
 * Keeps the stroke exactly as drawn and redraws it by translation alone. getPath shifts the
 * original path so its top-left meets the given bounds' top-left, writing into one reused path.
 * Resizing is refused by copying the original bounds back, and no border or control buttons are
 * drawn.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.instabug.chat.annotation.ControlButton;
import com.instabug.chat.annotation.DirectionRectF;
import com.instabug.library.util.DrawingUtility;

/**
 * A freehand stroke, drawn as it was made and moved with its bounds.
 */
public class PathShape extends Shape {
    private final transient Path path;
    private final transient Path movedPath = new Path();
    /**
     * Taken once at construction, in the path's own coordinates; every translation in getPath is
     * measured from it.
     */
    private final RectF pathBounds = new RectF();

    public PathShape(Path path, int color, float strokeWidth) {
        super(color, strokeWidth);
        this.path = path;
        path.computeBounds(pathBounds, true);
    }

    @Override
    public void adjustBounds(DirectionRectF original, DirectionRectF newBounds, boolean drawing) {
        newBounds.set(original);
    }

    @Override
    public void draw(Canvas canvas, DirectionRectF originalBound, DirectionRectF rotatedBounds) {
        canvas.drawPath(getPath(originalBound), paint);
    }

    @Override
    public void drawBorder(Canvas canvas, PointF point0, PointF point1, PointF point2, PointF point3) {
    }

    @Override
    public void drawControlButtons(Canvas canvas, DirectionRectF rotatedBounds, ControlButton[] controlButtons) {
    }

    @Override
    public Path getPath(DirectionRectF bounds) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(bounds.left - pathBounds.left, bounds.top - pathBounds.top);
        // The returned path is the shared movedPath, overwritten on each call, so a caller must
        // use it before the next call.
        path.transform(matrix, movedPath);
        return movedPath;
    }

    @Override
    public boolean isTouched(PointF point, DirectionRectF bounds) {
        // Allows 30 px of touch slop on each side: the touch counts when any sampled point of the
        // moved path lies in the 60x60 square around it.
        RectF clipRect = new RectF(point.x - 30, point.y - 30, point.x + 30, point.y + 30);
        for (PointF p : DrawingUtility.getPoints(getPath(bounds))) {
            if (clipRect.contains(p.x, p.y)) return true;
        }
        return false;
    }

    @Override
    public void translateBy(DirectionRectF rotatedBounds, DirectionRectF bounds, int translateByX, int translateByY) {
        rotatedBounds.set(bounds);
        // The moved bounds are the given bounds offset by the drag; the path itself is left
        // unchanged here.
        rotatedBounds.offset(translateByX, translateByY);
    }
}
