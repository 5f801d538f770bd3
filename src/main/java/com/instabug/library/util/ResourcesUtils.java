package com.instabug.library.util;

import android.content.res.Resources;

import com.instabug.library.R;

public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /** The word a screen reader adds for a selected item, or nothing. */
    public static String getSelectedText(Resources resources, boolean isSelected) {
        return isSelected ? resources.getString(R.string.ib_selected) : "";
    }
}
