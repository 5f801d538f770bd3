package com.instabug.library.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.instabug.library.core.InstabugCore;

public final class Colorizer {

    private Colorizer() {
    }

    public static Drawable getPrimaryColorTintedDrawable(Drawable drawable) {
        drawable.mutate().setColorFilter(InstabugCore.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getTintedDrawable(int color, Drawable drawable) {
        if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
