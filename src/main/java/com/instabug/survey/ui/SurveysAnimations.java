/*
 * Fades a view in from transparent, or out over 200 ms. After fading out it marks the view
 * INVISIBLE and restores alpha 1, so a later plain setVisibility shows it opaque.
 */
package com.instabug.survey.ui;

import android.view.View;

/** Fades a view in or out. */
public final class SurveysAnimations {

    private static final long DURATION = 200;

    private SurveysAnimations() {
    }

    public static void appearAnimation(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION).withEndAction(null).start();
    }

    public static void hideAnimation(View view) {
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(() -> {
            view.setVisibility(View.INVISIBLE);
            view.setAlpha(1f);
        }).start();
    }
}
