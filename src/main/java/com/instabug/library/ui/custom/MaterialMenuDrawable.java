package com.instabug.library.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** A toolbar icon drawn with lines: the menu bars, a back arrow or a close cross. */
public class MaterialMenuDrawable extends Drawable {

    public enum Stroke {
        THIN(2), REGULAR(3), EXTRA_THIN(1);
        final int dips;

        Stroke(int dips) {
            this.dips = dips;
        }
    }

    public enum IconState {
        BURGER, ARROW, X
    }

    private static final int SIZE_DP = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState iconState = IconState.BURGER;
    private boolean rtlEnabled;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) (SIZE_DP * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke.dips * density);
        setBounds(0, 0, size, size);
    }

    public void setIconState(IconState iconState) {
        this.iconState = iconState;
        invalidateSelf();
    }

    public void setRTLEnabled(boolean rtlEnabled) {
        this.rtlEnabled = rtlEnabled;
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), h = b.height(), l = b.left + w * 0.2f, r = b.right - w * 0.2f, cy = b.exactCenterY();
        canvas.save();
        if (rtlEnabled) canvas.scale(-1, 1, b.exactCenterX(), cy);
        switch (iconState) {
            case ARROW:
                canvas.drawLine(l, cy, r, cy, paint);
                canvas.drawLine(l, cy, l + w * 0.3f, cy - h * 0.3f, paint);
                canvas.drawLine(l, cy, l + w * 0.3f, cy + h * 0.3f, paint);
                break;
            case X:
                canvas.drawLine(l, b.top + h * 0.2f, r, b.bottom - h * 0.2f, paint);
                canvas.drawLine(l, b.bottom - h * 0.2f, r, b.top + h * 0.2f, paint);
                break;
            default:
                for (int i = -1; i <= 1; i++) canvas.drawLine(l, cy + i * h * 0.25f, r, cy + i * h * 0.25f, paint);
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
