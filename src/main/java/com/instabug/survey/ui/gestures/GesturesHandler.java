package com.instabug.survey.ui.gestures;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Reads taps and vertical drags on a survey screen: a tap on a teaser opens the survey; where the
 * screen has no fling detector of its own, a drag down closes it.
 */
public final class GesturesHandler {

    public interface GestureCallback {
        void close();

        void onClick();
    }

    private static float downY = Float.NaN;
    private static long downTime;

    private GesturesHandler() {
    }

    /**
     * @param partial      whether the screen is a teaser, where a tap opens the full survey
     * @param handleSwipes whether a drag down closes the screen here (screens with a fling
     *                     detector of their own pass false)
     */
    public static void handle(View view, MotionEvent event, boolean partial, boolean handleSwipes, GestureCallback callback) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                if (Float.isNaN(downY)) return;
                float distance = event.getRawY() - downY;
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (Math.abs(distance) <= slop && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    if (partial) callback.onClick();
                } else if (handleSwipes && distance > view.getHeight() / 4f) {
                    callback.close();
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
            default:
        }
    }

    public static void reset() {
        downY = Float.NaN;
        downTime = 0;
    }

    public static void destroy() {
        reset();
    }
}
