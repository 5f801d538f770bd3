/*
 * Draws an ellipse annotation on top of the rectangle logic it inherits. The inherited getPath
 * fills in rotated corners when needed and then calls the preparePath defined here, so the stroked
 * outline is an oval instead of a rectangle. The border is a translucent quadrilateral through the
 * four corners.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.instabug.chat.annotation.DirectionRectF;
import com.instabug.library.util.DrawingUtility;

public class OvalShape extends RectShape {

    public OvalShape(int color, float strokeWidth, int rotation) {
        super(color, strokeWidth, rotation);
    }

    private void drawOval(Canvas canvas, DirectionRectF oval) {
        canvas.drawPath(getPath(oval), paint);
    }

    @Override
    protected void draw(Canvas canvas, DirectionRectF originalBound) {
        // The inherited three-argument draw calls this once the corners are ready. The call goes
        // through the inherited getPath and then this class's preparePath.
        drawOval(canvas, originalBound);
    }

    @Override
    protected void preparePath(DirectionRectF oval) {
        path.reset();
        // Only 0 and 180 take the axis-aligned addOval. Angle 90 and all other angles use the
        // corner-based curves, so this test is wider than the inherited isRotated, which also
        // counts 90 as unrotated.
        if (rotation != 0 && rotation != 180) {
            PointF topMidPoint = DrawingUtility.getMidpoint(oval.point0, oval.point1);
            PointF rightTopCurve1MidPoint = DrawingUtility.getMidpoint(oval.point0, topMidPoint);
            PointF rightTopCurve2MidPoint = DrawingUtility.getMidpoint(oval.point1, topMidPoint);
            PointF rightMidPoint = DrawingUtility.getMidpoint(oval.point1, oval.point2);
            PointF rightBottomCurve1MidPoint = DrawingUtility.getMidpoint(oval.point1, rightMidPoint);
            PointF rightBottomCurve2MidPoint = DrawingUtility.getMidpoint(oval.point2, rightMidPoint);
            PointF bottomMidPoint = DrawingUtility.getMidpoint(oval.point2, oval.point3);
            PointF leftBottomCurve1MidPoint = DrawingUtility.getMidpoint(oval.point2, bottomMidPoint);
            PointF leftBottomCurve2MidPoint = DrawingUtility.getMidpoint(oval.point3, bottomMidPoint);
            PointF leftMidPoint = DrawingUtility.getMidpoint(oval.point3, oval.point0);
            PointF leftTopCurve1MidPoint = DrawingUtility.getMidpoint(oval.point3, leftMidPoint);
            PointF leftTopCurve2MidPoint = DrawingUtility.getMidpoint(oval.point0, leftMidPoint);

            // Four cubic curves each run from one edge midpoint to the next, with control points
            // at the quarter points beside the corner between them. For corners (0,0), (100,0),
            // (100,100), (0,100), the first curve runs from (50,0) to (100,50) with controls
            // (75,0) and (100,25).
            path.moveTo(topMidPoint.x, topMidPoint.y);
            path.cubicTo(rightTopCurve2MidPoint.x, rightTopCurve2MidPoint.y, rightBottomCurve1MidPoint.x, rightBottomCurve1MidPoint.y, rightMidPoint.x, rightMidPoint.y);
            path.cubicTo(rightBottomCurve2MidPoint.x, rightBottomCurve2MidPoint.y, leftBottomCurve1MidPoint.x, leftBottomCurve1MidPoint.y, bottomMidPoint.x, bottomMidPoint.y);
            path.cubicTo(leftBottomCurve2MidPoint.x, leftBottomCurve2MidPoint.y, leftTopCurve1MidPoint.x, leftTopCurve1MidPoint.y, leftMidPoint.x, leftMidPoint.y);
            path.cubicTo(leftTopCurve2MidPoint.x, leftTopCurve2MidPoint.y, rightTopCurve1MidPoint.x, rightTopCurve1MidPoint.y, topMidPoint.x, topMidPoint.y);
            path.close();
        } else {
            path.addOval(oval, Path.Direction.CW);
        }
    }

    @Override
    public void drawBorder(Canvas canvas, PointF point0, PointF point1, PointF point2, PointF point3) {
        // Joins point0-point1, point1-point2, point2-point3 and point3-point0 in the translucent
        // border paint.
        DrawingUtility.drawLine(canvas, point0, point1, borderPaint);
        DrawingUtility.drawLine(canvas, point0, point3, borderPaint);
        DrawingUtility.drawLine(canvas, point1, point2, borderPaint);
        DrawingUtility.drawLine(canvas, point2, point3, borderPaint);
    }

}
