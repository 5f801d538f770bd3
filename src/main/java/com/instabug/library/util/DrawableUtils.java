package com.instabug.library.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    /** Colours the view's background, keeping its shape when it has one. */
    public static void setColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }
}
