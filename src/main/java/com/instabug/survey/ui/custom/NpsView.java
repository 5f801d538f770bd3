/*
 * Supplies the colours of the NPS row. Unselected boxes and their digits take the MCQ background
 * and text colours from the theme attributes.
 */
package com.instabug.survey.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.AttrResolver;
import com.instabug.survey.R;

/** The NPS row in the SDK's colours: the chosen score in the primary colour. */
public class NpsView extends NpsAbstractView {

    public NpsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getSelectedColor() {
        return InstabugCore.getPrimaryColor();
    }

    @Override
    protected int getUnselectedColor() {
        // Resolved from the context's theme on every call, and onDraw calls it once per unselected
        // box, so it follows the dark or light survey style.
        return AttrResolver.resolveAttributeColor(getContext(), R.attr.instabug_survey_mcq_unselected_bg);
    }

    @Override
    protected int getTextColor() {
        return AttrResolver.resolveAttributeColor(getContext(), R.attr.instabug_survey_mcq_text_color);
    }
}
