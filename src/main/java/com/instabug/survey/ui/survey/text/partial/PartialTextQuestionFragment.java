/*
 * Shows a text question as a teaser on a transparent survey screen. The answer field cannot be
 * edited here, and tapping it opens the full survey. Both factories store the survey with a
 * question, the first one by default, and onCreate restores the survey after the parent has
 * restored the question. initViews sends taps on the field and on the close button to onClick.
 */
package com.instabug.survey.ui.survey.text.partial;

import android.os.Bundle;
import android.view.View;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.survey.text.TextQuestionFragment;

public class PartialTextQuestionFragment extends TextQuestionFragment implements View.OnClickListener {

    public static PartialTextQuestionFragment newInstance(Survey survey) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        //noinspection ConstantConditions
        bundle.putSerializable("question", survey.getQuestions().get(0));
        PartialTextQuestionFragment textQuestionFragment = new PartialTextQuestionFragment();
        textQuestionFragment.setArguments(bundle);
        return textQuestionFragment;
    }

    public static PartialTextQuestionFragment newInstance(Survey survey, Question question) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        bundle.putSerializable("question", question);
        PartialTextQuestionFragment textQuestionFragment = new PartialTextQuestionFragment();
        textQuestionFragment.setArguments(bundle);
        return textQuestionFragment;
    }

    @Override
    protected void initViews(View container, Bundle savedInstanceState) {
        super.initViews(container, savedInstanceState);
        // The background is made transparent only when the host is a SurveyActivity.
        if (getActivity() != null && getActivity() instanceof SurveyActivity) {
            ((SurveyActivity) getActivity()).setBackgroundTransparent(true);
        }
        // Without both views no click handling is set up.
        if (closeBtn == null || answerEditText == null) {
            return;
        }

        // Making the field non-focusable means a tap reaches the click listener instead of
        // starting an edit.
        answerEditText.setFocusable(false);

        closeBtn.setOnClickListener(this);
        answerEditText.setOnClickListener(this);

        traversCloseBtnAfter(answerEditText.getId());
        if (shadow != null) {
            shadow.setVisibility(View.VISIBLE);
        }
        // A store-rating survey goes straight to handleOpenSurveyClicked as soon as the views are
        // built.
        if (survey != null && survey.isStoreRatingSurvey()) {
            handleOpenSurveyClicked(survey, true);
        }
    }

    @Override
    public void onClick(View v) {
        // All clicks, the close button's included, are ignored until the survey has been restored
        // from the arguments.
        if (survey == null) {
            return;
        }
        if (v.getId() == R.id.instabug_edit_text_answer) {
            handleOpenSurveyClicked(survey, true);
        } else {
            // Any other view, such as the close button, gets the parent's click handling.
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
    }
}
