/*
 * Builds the template shapes that stroke recognition compares against, all inside a fixed 28x28
 * grid: one horizontal arrow, and twelve rectangles or twelve ovals that each get narrower by one
 * unit per side. The rectangle and oval lists are built on first request and kept in static
 * fields, so later calls return the same list instances.
 */
package com.instabug.chat.annotation.recognition;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.instabug.library.util.DrawingUtility;

import java.util.ArrayList;
import java.util.List;

public abstract class PathFactory {
    /**
     * Lazily filled caches, one per shape type, shared by every caller; each stays null until its
     * type is first requested.
     */
    private static List<RectPath> rectPaths, ovalPaths;

    /**
     * generate the horizontal arrow path inside the 28x28 area
     *
     * @return Path
     */
    public static Path getArrowPath() {
        PointF tail = new PointF(0, 14);
        PointF head = new PointF(28, 14);
        // The two barb ends lie 9 units from the head, at 225 and 135 degrees added to the
        // head-to-tail angle, so they fall symmetrically on either side of the shaft.
        float angle = DrawingUtility.getRotationDegrees(head.x, head.y, tail.x, tail.y);
        PointF baseLineEnd1 = DrawingUtility.pointOnCircle(9, angle + 225, head);
        PointF baseLineEnd2 = DrawingUtility.pointOnCircle(9, angle + 135, head);
        Path path = new Path();
        path.moveTo(tail.x, tail.y);
        path.lineTo(head.x, head.y);
        path.moveTo(baseLineEnd1.x, baseLineEnd1.y);
        path.lineTo(head.x, head.y);
        path.lineTo(baseLineEnd2.x, baseLineEnd2.y);
        return path;
    }

    /**
     * generate 12 different scaled path for each shape type (rectangle, oval)
     *
     * @param type
     * @return List<RectPath> list of 12 paths
     */
    public static List<RectPath> getRectPaths(ShapeSpecs.Type type) {

        // Only RECT and OVAL create a list; any other type skips the loop's adds and ends up
        // returning null.
        if (type == ShapeSpecs.Type.RECT && rectPaths != null)
            return rectPaths;
        else if (type == ShapeSpecs.Type.RECT)
            rectPaths = new ArrayList<RectPath>();
        else if (type == ShapeSpecs.Type.OVAL && ovalPaths != null)
            return ovalPaths;
        else if (type == ShapeSpecs.Type.OVAL)
            ovalPaths = new ArrayList<RectPath>();

        RectF rectF = new RectF(0, 0, 28, 28);
        for (int i = 0; i < 12; i++) {
            RectPath rectPath = new RectPath();
            // The narrowing runs before the first shape is added, so widths go from 26 (left 1,
            // right 27) down to 4 (left 12, right 16) while the height stays 28.
            rectF.left += 1;
            rectF.right -= 1;
            if (type == ShapeSpecs.Type.RECT) {
                rectPath.path.addRect(rectF, Path.Direction.CW);
                rectPaths.add(rectPath);

            } else if (type == ShapeSpecs.Type.OVAL) {
                rectPath.path.addOval(rectF, Path.Direction.CW);
                ovalPaths.add(rectPath);
            }
            // Records how far in the sides moved as a fraction of the grid: 1/28 ≈ 0.036 for the
            // first template, 12/28 ≈ 0.43 for the last.
            rectPath.paddingPercent = rectF.left / 28;
        }
        if (type == ShapeSpecs.Type.RECT)
            return rectPaths;
        else if (type == ShapeSpecs.Type.OVAL)
            return ovalPaths;
        else
            return null;
    }
}
