/*
 * Keeps a rating clamped to 0 through 5 and draws five stars in equal slots. Each star whose index
 * is below the rating is filled with the SDK primary colour. Touch down, move and up each map the
 * finger's x to a whole star count and set it as coming from the user, so a drag updates the
 * rating and the listener as it goes. Calls from code set the rating without notifying.
 */
package com.instabug.survey.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;

/** Five stars; a tap or drag sets the rating to the star under the finger. */
public class RatingAbstractView extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(RatingAbstractView ratingBar, float rating, boolean fromUser);
    }

    private static final int STARS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final float density;
    private float rating;
    @Nullable
    private OnRatingBarChangeListener listener;

    public RatingAbstractView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setContentDescription("rating");
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public float getRating() {
        return rating;
    }

    /** Sets the rating; the listener hears of it only when it comes from the user. */
    public void setRating(float rating, boolean fromUser) {
        // For example, 7 becomes 5 and -1 becomes 0, and the listener gets the clamped value.
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
        if (fromUser && listener != null) listener.onRatingChanged(this, this.rating, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40dp per star, for example 200 by 40 at density 1.
        int size = (int) (40 * density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        float width = getWidth() / (float) STARS;
        // The outer radius is 45% of the smaller of slot width and height, so stars do not touch.
        // The inner points sit at 45% of that radius.
        float radius = Math.min(width, getHeight()) * 0.45f;
        for (int i = 0; i < STARS; i++) {
            star.reset();
            float cx = width * i + width / 2, cy = getHeight() / 2f;
            // Ten points alternate between the outer and inner radius, 36° apart. They start at
            // -90°, so the first tip points straight up.
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI / 5 * p - Math.PI / 2;
                float r = p % 2 == 0 ? radius : radius * 0.45f;
                float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
                if (p == 0) star.moveTo(x, y);
                else star.lineTo(x, y);
            }
            star.close();
            // A rating of 2.5 fills stars 0, 1 and 2, since each index is below 2.5.
            paint.setColor(i < rating ? InstabugCore.getPrimaryColor() : Color.LTGRAY);
            canvas.drawPath(star, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // The ceiling of x over the slot width picks the star. With 40px slots, x=41 gives 2
            // and x=0 gives 0. x past the right edge clamps to 5, and a negative x clamps to 0.
            float stars = Math.max(0, Math.min(STARS, (float) Math.ceil(event.getX() / (getWidth() / (float) STARS))));
            // Only a change notifies, so moving within one star sends a single callback.
            if (stars != rating) setRating(stars, true);
            if (action == MotionEvent.ACTION_UP) performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
