/*
 * Maps a GestureDetector's results onto the callback. Every single tap is a click. A mostly
 * sideways fling is a right or left swipe, depending on its sign. A mostly vertical fling counts
 * only beyond 2000 pixels per second, with downward positive, and slower ones are ignored.
 */
package com.instabug.survey.ui.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Turns flings into swipes: a fast vertical one is a hard swipe up or down. */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface GesturesCallback {
        void onSwipeLeft();

        void onSwipeRight();

        void onHardSwipeDown();

        void onHardSwipeUp();

        void onClick();
    }

    private static final int HARD_SWIPE_VELOCITY = 2000;
    private final GesturesCallback callback;

    public GestureListener(GesturesCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true from onDown is required, or the detector drops the rest of the gesture
        // and no tap or fling arrives.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        callback.onClick();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // For example, velocities (-300, 2500) favour vertical and exceed 2000, so they are a hard
        // swipe down, while (1500, 1000) is a right swipe. A tie goes to the vertical branch.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            if (velocityX > 0) callback.onSwipeRight();
            else callback.onSwipeLeft();
        } else if (velocityY > HARD_SWIPE_VELOCITY) {
            callback.onHardSwipeDown();
        } else if (velocityY < -HARD_SWIPE_VELOCITY) {
            callback.onHardSwipeUp();
        }
        return true;
    }
}
