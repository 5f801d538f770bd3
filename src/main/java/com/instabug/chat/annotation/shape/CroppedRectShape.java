/*
 * Base for rectangle shapes that show the part of a stored background bitmap lying under their
 * bounds. draw clips the bounds to the bitmap, crops that region, and passes it with its screen
 * position to the subclass's drawCroppedRect. A touch counts if it falls inside the bounds grown
 * by a margin on every side. Translation offsets a saved copy of the bounds.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.instabug.chat.annotation.DirectionRectF;

public abstract class CroppedRectShape extends Shape {

    /**
     * Left null until a subclass sets it; draw does nothing while it is null.
     */
    protected Bitmap background;

    public CroppedRectShape(int strokeColor) {
        super(strokeColor, 0); // does not have a stroke width.
    }

    @Override
    public void draw(Canvas canvas, DirectionRectF currentBounds, DirectionRectF rect1) {
        if (background != null) {
            float mLeft = currentBounds.left;
            float mTop = currentBounds.top;

            float mWidth = currentBounds.width();
            float mHeight = currentBounds.height();

            // check boundaries
            if (mLeft < 0) {
                mWidth += mLeft;
                mLeft = 0;
            }
            if (mTop < 0) {
                mHeight += mTop;
                mTop = 0;
            }

            if (mLeft + mWidth > background.getWidth())
                mWidth = background.getWidth() - mLeft;
            if (mTop + mHeight > background.getHeight())
                mHeight = background.getHeight() - mTop;

            // A box lying entirely off the bitmap leaves a zero or negative size, and
            // Bitmap.createBitmap would reject that.
            if (mWidth > 0 && mHeight > 0) { // check dimensions
                // Coordinates are cut to ints for cropping.
                Bitmap bitmap = Bitmap.createBitmap(background, (int) mLeft, (int) mTop, (int) mWidth, (int) mHeight);
                // When the box started off-screen, the crop is anchored to the far edge instead.
                // With left -30 and right 70, the 70-wide crop is drawn at x 0, so it lines up
                // with the background.
                mLeft = currentBounds.left < 0 ? (currentBounds.right - bitmap.getWidth()) : currentBounds.left;
                mTop = currentBounds.top < 0 ? (currentBounds.bottom - bitmap.getHeight()) : currentBounds.top;
                drawCroppedRect(canvas, bitmap, mLeft, mTop);
            }
        }
    }

    public abstract void drawCroppedRect(Canvas canvas, Bitmap bitmap, float mLeft, float mTop);

    @Override
    public boolean isTouched(PointF touchPoint, DirectionRectF currentBounds) {
        // The bounds grow by 20 units plus the stroke width on every side, then the touch is cut
        // to ints before the test.
        float padding = 20 + getStrokeWidth();
        RectF tempRect = new RectF(currentBounds);
        tempRect.inset(-padding, -padding);
        return tempRect.contains((int) touchPoint.x, (int) touchPoint.y);
    }

    @Override
    public void translateBy(DirectionRectF currentBounds, DirectionRectF previousBounds, int horizontalChange, int verticalChange) {
        // Offsets are totals since the saved copy in previousBounds, not steps since the last
        // call.
        currentBounds.left = previousBounds.left + horizontalChange;
        currentBounds.top = previousBounds.top + verticalChange;
        currentBounds.right = previousBounds.right + horizontalChange;
        currentBounds.bottom = previousBounds.bottom + verticalChange;
    }
}
