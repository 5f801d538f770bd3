/*
 * Checks whether an activity shows in landscape now, by reading the orientation from its
 * resources' current configuration.
 */
package com.instabug.library.util;

import android.app.Activity;
import android.content.res.Configuration;

public final class OrientationUtils {

    private OrientationUtils() {
    }

    public static boolean isInLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
