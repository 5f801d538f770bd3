/*
 * Draws a movable line or arrow between a tail and a head point, and keeps those points in step
 * with a DirectionRectF bounding box. reBound writes the box from the points and records which
 * side each end is on. draw does the reverse: it moves the tail to the corner named by
 * firstX/firstY and the head to the one named by secondX/secondY, so resizing or translating the
 * box moves both ends. Barbs are added only when the type is "arrow". Hit testing uses a band 60
 * units wide on each side of the segment.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.instabug.chat.annotation.ControlButton;
import com.instabug.chat.annotation.DirectionRectF;
import com.instabug.library.util.DrawingUtility;

public class ArrowShape extends Shape {

    /**
     * Only the exact string "arrow" adds barbs; null or any other value draws a plain line.
     */
    private String type;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PointF tailPoint;
    private PointF headPoint;

    /**
     * Only updateTailAndHead reads this, to turn the recognized horizontal segment.
     */
    private float recognitionAngle; // angle of the recognized shape

    public ArrowShape(PointF initialTailPoint, PointF initialHeadPoint, int strokeColor, float strokeWidth) {
        super(strokeColor, strokeWidth);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        this.tailPoint = initialTailPoint;
        this.headPoint = initialHeadPoint;
    }

    /**
     * Finds the appropriate bounds based on the adjusted head and tail points.
     *
     * @param bounds the bounds
     */
    private void reBound(DirectionRectF bounds) {
        // Equal x values take the else branch, which puts the tail on the right. Example: tail
        // (10,50) and head (80,20) give left 10, right 80, firstX LEFT, then top 20, bottom 50,
        // firstY BOTTOM.
        if (tailPoint.x < headPoint.x) {
            bounds.left = tailPoint.x;
            bounds.right = headPoint.x;
            bounds.firstX = DirectionRectF.X.LEFT;
            bounds.secondX = DirectionRectF.X.RIGHT;
        } else {
            bounds.right = tailPoint.x;
            bounds.left = headPoint.x;
            bounds.firstX = DirectionRectF.X.RIGHT;
            bounds.secondX = DirectionRectF.X.LEFT;
        }
        if (tailPoint.y < headPoint.y) {
            bounds.top = tailPoint.y;
            bounds.bottom = headPoint.y;
            bounds.firstY = DirectionRectF.Y.TOP;
            bounds.secondY = DirectionRectF.Y.BOTTOM;
        } else {
            bounds.bottom = tailPoint.y;
            bounds.top = headPoint.y;
            bounds.firstY = DirectionRectF.Y.BOTTOM;
            bounds.secondY = DirectionRectF.Y.TOP;
        }
    }

    @Override
    public void draw(Canvas canvas, DirectionRectF currentBounds, DirectionRectF rect1) {
        // The points are rebuilt from the box on every draw, so any change made only to the box
        // shows up here.
        if (currentBounds.firstX == DirectionRectF.X.RIGHT) {
            tailPoint.x = currentBounds.right;
        } else if (currentBounds.firstX == DirectionRectF.X.LEFT) {
            tailPoint.x = currentBounds.left;
        }
        if (currentBounds.firstY == DirectionRectF.Y.TOP) {
            tailPoint.y = currentBounds.top;
        } else if (currentBounds.firstY == DirectionRectF.Y.BOTTOM) {
            tailPoint.y = currentBounds.bottom;
        }

        if (currentBounds.secondX == DirectionRectF.X.RIGHT) {
            headPoint.x = currentBounds.right;
        } else if (currentBounds.secondX == DirectionRectF.X.LEFT) {
            headPoint.x = currentBounds.left;
        }
        if (currentBounds.secondY == DirectionRectF.Y.TOP) {
            headPoint.y = currentBounds.top;
        } else if (currentBounds.secondY == DirectionRectF.Y.BOTTOM) {
            headPoint.y = currentBounds.bottom;
        }

        Path path = getPath(currentBounds);
        canvas.drawPath(path, paint);
    }

    @Override
    public Path getPath(DirectionRectF currentBounds) {
        Path path = new Path();
        // Barbs are 60 units long, at 225 and 135 degrees added to the head-to-tail angle, both
        // drawn from the head.
        float rotationAngle = DrawingUtility.getRotationDegrees(headPoint.x, headPoint.y, tailPoint.x, tailPoint.y);
        PointF baseLineEnd1 = DrawingUtility.pointOnCircle(60,
                rotationAngle + 225, headPoint); // from headPoint
        PointF basePointEnd2 = DrawingUtility.pointOnCircle(60,
                rotationAngle + 135, headPoint);

        path.moveTo(tailPoint.x, tailPoint.y);
        path.lineTo(headPoint.x + 1, headPoint.y + 1);// prevent line length = 0 case
        // The barbs meet the exact head point, while the shaft ends one unit past it.
        if ("arrow".equals(type)){
            path.moveTo(baseLineEnd1.x, baseLineEnd1.y);
            path.lineTo(headPoint.x, headPoint.y);
            path.lineTo(basePointEnd2.x, basePointEnd2.y);
        }
        return path;
    }

    @Override
    public boolean isTouched(PointF touchPoint, DirectionRectF currentBounds) {
        // Hit testing also rewrites currentBounds from the points as a side effect.
        reBound(currentBounds);
        // The hit area is a quadrilateral whose corners lie 60 units on either side of the tail
        // and of the head, at 90 and 270 degrees added to the segment angle, making a band about
        // 120 units wide.
        float rotationAngle = DrawingUtility.getRotationDegrees(headPoint.x, headPoint.y, tailPoint.x, tailPoint.y);
        PointF baseLineEnd1 = DrawingUtility.pointOnCircle(60,
                rotationAngle + 90, tailPoint); // rotate from tail
        PointF basePointEnd2 = DrawingUtility.pointOnCircle(60,
                rotationAngle + 270, tailPoint);

        PointF baseLineFarEnd1 = DrawingUtility.pointOnCircle(
                60, (rotationAngle + 270),
                headPoint); // rotate from head
        PointF basePointFarEnd2 = DrawingUtility.pointOnCircle(
                60, (rotationAngle + 90),
                headPoint); // rotate from head

        Region region = new Region();
        Path path = new Path();
        RectF rectF = new RectF();
        path.moveTo(baseLineEnd1.x, baseLineEnd1.y);
        path.lineTo(basePointEnd2.x, basePointEnd2.y);
        path.lineTo(baseLineFarEnd1.x, baseLineFarEnd1.y);
        path.lineTo(basePointFarEnd2.x, basePointFarEnd2.y);
        path.close();
        path.computeBounds(rectF, true);
        // Region.setPath needs a clip region, so the path's own bounds, truncated to ints, serve
        // as the clip.
        region.setPath(path, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        return region.contains((int) touchPoint.x, (int) touchPoint.y);
    }

    @Override
    public void drawControlButtons(Canvas canvas, DirectionRectF currentBounds, ControlButton[] controlButtons) {
        // The buttons take the arrow's stroke color. Only the first two entries are used, so the
        // array must hold at least two buttons.
        int color = paint.getColor();

        // Set control buttons points based on the arrow shape points
        controlButtons[0].setCenterPoint(tailPoint);
        controlButtons[1].setCenterPoint(headPoint);

        for (int index = 0; index < 2; index++) {
            controlButtons[index].setColor(color);
            controlButtons[index].draw(canvas);
        }
    }

    @Override
    public void drawBorder(Canvas canvas, PointF topLeft, PointF topRight,
                           PointF bottomRight, PointF bottomLeft) {
    }

    @Override
    public void adjustBounds(DirectionRectF currentBounds, DirectionRectF previousBounds,
                             boolean adjustValuesNotFromSideDrag) {
        // Only snapshots the current box, so the next translateBy offsets from this position.
        previousBounds.set(currentBounds);
    }

    /**
     * Moving an end re-derives the box and its side flags, so the following draw keeps the new
     * point.
     */
    public void adjustTailPoint(float x, float y, DirectionRectF currentBounds) {
        tailPoint.set(x, y);
        reBound(currentBounds);
    }

    public void adjustHeadPoint(float x, float y, DirectionRectF currentBounds) {
        headPoint.set(x, y);
        reBound(currentBounds);
    }

    /**
     * Sets the angle of the recognized shape.
     */
    public void setRecognitionAngle(int angle) {
        recognitionAngle = angle;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void translateBy(DirectionRectF currentBounds, DirectionRectF previousBounds, int horizontalChange, int verticalChange) {
        // Offsets are added to the saved snapshot, not to the current box, so the changes are
        // totals since the last adjustBounds; the ends follow on the next draw.
        currentBounds.left = (previousBounds.left + horizontalChange);
        currentBounds.top = (previousBounds.top + verticalChange);
        currentBounds.right = (previousBounds.right + horizontalChange);
        currentBounds.bottom = (previousBounds.bottom + verticalChange);
    }

    /**
     * Puts a horizontal segment as long as the larger side of drawBounds through its center, then
     * rotates both ends about that center by recognitionAngle. Example: a 100x40 box centered at
     * (50,20) first gives tail (0,20) and head (100,20). No bounds are written here.
     */
    public void updateTailAndHead(DirectionRectF drawBounds) {
        float width = Math.max(drawBounds.width(), drawBounds.height());

        float xCenter = drawBounds.centerX();
        float yCenter = drawBounds.centerY();

        float left = xCenter - width / 2;
        float right = xCenter + width / 2;

        //origin points
        PointF tailPoint = new PointF(left, drawBounds.centerY());
        PointF headPoint = new PointF(right, drawBounds.centerY());


        //update tail and head points of the arrow according to the recognition angle
        this.tailPoint = DrawingUtility.rotatePoint(xCenter, yCenter, recognitionAngle, tailPoint);
        this.headPoint = DrawingUtility.rotatePoint(xCenter, yCenter, recognitionAngle, headPoint);
    }
}
