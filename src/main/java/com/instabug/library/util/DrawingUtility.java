package com.instabug.library.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry for the annotation shapes. Angles are in degrees and grow clockwise on screen (y down),
 * as Canvas and Matrix rotations do.
 */
public final class DrawingUtility {

    private DrawingUtility() {
    }

    /**
     * Angle of the direction from (x2, y2) towards (x1, y1), in [0, 360).
     */
    public static float getRotationDegrees(float x1, float y1, float x2, float y2) {
        float degrees = (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    public static PointF pointOnCircle(float radius, float angle, PointF center) {
        double radians = Math.toRadians(angle);
        return new PointF((float) (center.x + radius * Math.cos(radians)),
                (float) (center.y + radius * Math.sin(radians)));
    }

    /**
     * Moves {@code point} onto the circle of the given radius around {@code center}, at the angle.
     */
    public static void pointOnCircle(float radius, float angle, PointF center, PointF point) {
        point.set(pointOnCircle(radius, angle, center));
    }

    public static PointF rotatePoint(float cx, float cy, float angle, PointF point) {
        double radians = Math.toRadians(angle);
        double cos = Math.cos(radians), sin = Math.sin(radians);
        float dx = point.x - cx, dy = point.y - cy;
        return new PointF((float) (cx + dx * cos - dy * sin), (float) (cy + dx * sin + dy * cos));
    }

    public static PointF getMidpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) / 2, (a.y + b.y) / 2);
    }

    public static void drawLine(Canvas canvas, PointF from, PointF to, Paint paint) {
        canvas.drawLine(from.x, from.y, to.x, to.y, paint);
    }

    /**
     * Points along every contour of the path, one unit apart.
     */
    public static List<PointF> getPoints(Path path) {
        List<PointF> points = new ArrayList<>();
        PathMeasure measure = new PathMeasure(path, false);
        float[] position = new float[2];
        do {
            for (float distance = 0; distance <= measure.getLength(); distance++) {
                measure.getPosTan(distance, position, null);
                points.add(new PointF(position[0], position[1]));
            }
        } while (measure.nextContour());
        return points;
    }

    /**
     * Distance from {@code point} to the infinite line through {@code a} and {@code b}.
     */
    public static double lineToPointDistance2D(PointF a, PointF b, PointF point) {
        double length = Math.hypot(b.x - a.x, b.y - a.y);
        if (length == 0) return Math.hypot(point.x - a.x, point.y - a.y);
        return Math.abs((b.x - a.x) * (a.y - point.y) - (a.x - point.x) * (b.y - a.y)) / length;
    }
}
