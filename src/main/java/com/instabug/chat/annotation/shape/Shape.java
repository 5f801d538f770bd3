/*
 * Abstract base for annotation shapes. It holds a stroke paint, a translucent border paint and a
 * recognized flag. It declares the drawing, path, hit-test, bound-adjusting and moving operations
 * that each subclass implements against DirectionRectF bounds.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.instabug.chat.annotation.ControlButton;
import com.instabug.chat.annotation.DirectionRectF;

import java.io.Serializable;

public abstract class Shape implements Serializable {
    /**
     * Both paints are transient, so serialization writes recognized and leaves the paints out.
     */
    protected final transient Paint paint;
    protected final transient Paint borderPaint;
    private boolean recognized;

    /**
     * The constructor is package-private, so only subclasses in this package can call it.
     */
    Shape(int color, float strokeWidth) {
        recognized = false;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Color.BLACK is 0xFF000000. Masking with 0x80000000 keeps alpha 0x80 and zero RGB, giving
        // a half-transparent black.
        borderPaint.setColor(Color.BLACK & 0x80000000);
    }

    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    public boolean isRecognized() {
        return recognized;
    }

    public void setRecognized(boolean recognized) {
        this.recognized = recognized;
    }

    public abstract void adjustBounds(DirectionRectF original, DirectionRectF newBounds, boolean drawing);

    public abstract void draw(Canvas canvas, DirectionRectF originalBound, DirectionRectF rotatedBounds);

    public abstract void drawBorder(Canvas canvas, PointF point0, PointF point1, PointF point2, PointF point3);

    public abstract void drawControlButtons(Canvas canvas, DirectionRectF rotatedBounds, ControlButton[] controlButtons);

    public abstract Path getPath(DirectionRectF orginalBounds);

    public abstract boolean isTouched(PointF point, DirectionRectF rotatedBounds);

    public abstract void translateBy(DirectionRectF rotatedBounds, DirectionRectF bounds, int translateByX, int translateByY);
}
