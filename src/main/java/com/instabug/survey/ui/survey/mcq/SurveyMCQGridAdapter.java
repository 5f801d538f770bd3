/*
 * Supplies the concrete colours and radio icons for the multiple-choice grid. The base adapter
 * decides whether a row is selected and calls these hooks, and each one takes its value from the
 * Instabug primary colour or from theme attributes resolved against the Activity passed in.
 */
package com.instabug.survey.ui.survey.mcq;

import android.app.Activity;
import android.widget.ImageView;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.AttrResolver;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;

public class SurveyMCQGridAdapter extends SurveyMCQGridAbstractAdapter {
    public SurveyMCQGridAdapter(Activity context, Question question, AnswerOnClickListener onClickListener) {
        super(context, question, onClickListener);
    }

    @Override
    protected void handleSelectedIconImage(MCQViewHolder holder) {
        if (holder.mcqSelectorIcon != null) {
            // The selected icon is tinted with the primary colour, the same colour the selected
            // row background is built from.
            holder.mcqSelectorIcon.setColorFilter(InstabugCore.getPrimaryColor());
            holder.mcqSelectorIcon.setImageResource(R.drawable.ibg_survey_ic_mcq_selected);
        }
    }

    @Override
    protected void handleUnselectedIconImage(MCQViewHolder holder) {
        if (holder.mcqSelectorIcon != null) {
            // Theme attributes are resolved against the Activity given to the constructor, so
            // these colours follow that Activity's theme.
            holder.mcqSelectorIcon.setColorFilter(AttrResolver.resolveAttributeColor(context, R.attr.instabug_survey_mcq_radio_icon_color));
            holder.mcqSelectorIcon.setImageResource(R.drawable.ibg_survey_ic_mcq_unselected);
        }
    }

    @Override
    protected int getUnselectedItemBgColor(MCQViewHolder holder) {
        return AttrResolver.resolveAttributeColor(context, R.attr.instabug_survey_mcq_unselected_bg);
    }

    @Override
    protected int getSelectedItemBgColor(MCQViewHolder holder) {
        // Before painting the row, the base adapter lowers this colour's alpha to 25 in the light
        // theme and to 50 otherwise, giving a faint tint.
        return InstabugCore.getPrimaryColor();
    }

    @Override
    protected int getSelectedTextColor(MCQViewHolder holder) {
        return AttrResolver.resolveAttributeColor(context, R.attr.instabug_survey_mcq_text_color_selected);
    }
}
