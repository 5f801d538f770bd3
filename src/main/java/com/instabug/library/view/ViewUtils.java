/*
 * Converts dp to pixels by the display density, rounded; 10dp at density 2.5 gives 25.
 */
package com.instabug.library.view;

import android.content.Context;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static int convertDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
