/*
 * Asks Android which layout direction the SDK's locale uses and reports whether it is right to
 * left.
 */
package com.instabug.library.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.instabug.library.core.InstabugCore;

public final class LocaleHelper {

    private LocaleHelper() {
    }

    public static boolean isRTL(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(InstabugCore.getLocale(context)) == View.LAYOUT_DIRECTION_RTL;
    }
}
