package com.instabug.library.util;

import android.content.Context;
import android.util.TypedValue;

public final class AttrResolver {

    private AttrResolver() {
    }

    /** The colour the context's theme gives the attribute. */
    public static int resolveAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
