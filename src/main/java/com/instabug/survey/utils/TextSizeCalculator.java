package com.instabug.survey.utils;

import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/** Lets a title shrink, down to a floor, to fit its box. */
public final class TextSizeCalculator {

    private TextSizeCalculator() {
    }

    public static void resize(TextView textView) {
        int maxSize = Math.max(15, (int) (textView.getTextSize() / textView.getResources().getDisplayMetrics().scaledDensity));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 14, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
