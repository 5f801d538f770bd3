/*
 * Draws a small circular handle with a configurable fill color and a white outline, and hit-tests
 * touches against a circle larger than the drawn one, so the handle is easier to grab.
 */
package com.instabug.chat.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class ControlButton {

    private final static int sRadius = 12;
    private final static float sStrokeSize = 2f;
    private final static int sStrokeColor = Color.WHITE;
    private final static int sMargin = 30;

    private int color;
    private PointF centerPoint = new PointF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * One Paint object is reused: it fills the circle with the set color, then switches to stroke
     * mode to draw the border.
     */
    public void draw(Canvas canvas) {
        //fill
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerPoint.x, centerPoint.y, sRadius, paint);

        //border
        paint.setColor(sStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sStrokeSize);
        canvas.drawCircle(centerPoint.x, centerPoint.y, sRadius, paint);
    }

    public boolean isTouched(PointF p) {
        float dx = centerPoint.x - p.x;
        float dy = centerPoint.y - p.y;
        // The hit radius is 12 + 30 = 42, compared as squares. A touch 30 px off in both x and y
        // gives 900 + 900 = 1800, which is more than 1764, so it misses.
        return (dx * dx) + (dy * dy) <= ((sRadius + sMargin) * (sRadius + sMargin));
    }

    public void setCenterPoint(PointF centerPoint) {
        // The reference is stored, not copied, so later changes to the caller's PointF move the
        // button.
        this.centerPoint = centerPoint;
    }

    public void setCenterPoint(float x, float y) {
        this.centerPoint = new PointF(x, y);
    }

    public void setColor(int color) {
        this.color = color;
    }

}
