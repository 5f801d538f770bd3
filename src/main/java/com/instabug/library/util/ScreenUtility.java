/*
 * Reads screen and window measures: the decor view's height, the orientation, and whether the
 * system config shows a navigation bar. It also reads that bar's size, either from framework
 * resources or from the window's insets.
 */
package com.instabug.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class ScreenUtility {

    private ScreenUtility() {
    }

    public static int getWindowHeight(Activity activity) {
        return activity.getWindow().getDecorView().getHeight();
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasNavBar(Context context) {
        // Looks the flag up by name in the framework's resources. getIdentifier gives 0 when the
        // device has no such resource, and the id check then avoids a lookup that would throw.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && context.getResources().getBoolean(id);
    }

    public static int getNavigationBarWidth(Resources resources) {
        // Same guard as hasNavBar: a missing framework dimension gives a width of 0.
        int id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** The height the navigation bar takes at the bottom of the activity's window. */
    public static int getBottomInsets(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Root insets are null before the decor view is attached to a window, so the method gives
        // 0 then.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView);
        return insets == null ? 0 : insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
    }
}
