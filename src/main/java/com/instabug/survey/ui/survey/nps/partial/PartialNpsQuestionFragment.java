/*
 * Partial NPS view for the first question of a survey, shown over a transparent activity
 * background with the shadow visible. It does not take the callback path of
 * NPSAbstractQuestionFragment.onScoreSelected. Instead it writes the score onto the survey's first
 * question and calls handleOpenSurveyClicked to continue in the full survey.
 */
package com.instabug.survey.ui.survey.nps.partial;

import android.os.Bundle;
import android.view.View;

import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.survey.nps.NPSQuestionFragment;

/**
 * a fragment that shows the NPS question partially, meaning that it does not occupy
 * the whole screen as NPSQuestionFragment
 */
public class PartialNpsQuestionFragment extends NPSQuestionFragment {

    /**
     * Create new instance from the NPS partial question
     *
     * @param survey        the data source
     * @return a new PartialNpsQuestionFragment fragment instance
     */
    public static PartialNpsQuestionFragment newInstance(final Survey survey) {
        Bundle args = new Bundle();
        args.putSerializable("survey", survey);
        // get(0) requires the survey to hold at least one question.
        args.putSerializable("question", survey.getQuestions().get(0));
        PartialNpsQuestionFragment fragment = new PartialNpsQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        // Without an attached activity, the background, shadow and traversCloseBtnAfter steps are
        // all skipped.
        if (getActivity() == null) return;
        ((SurveyActivity) getActivity()).setBackgroundTransparent(true);

        if (shadow != null)
            shadow.setVisibility(View.VISIBLE);

        if (npsLayout != null)
            traversCloseBtnAfter(npsLayout.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
    }

    @Override
    public void onScoreSelected(int score) {
        // A missing or empty question list makes the selection a no-op.
        if (survey == null || survey.getQuestions() == null || survey.getQuestions().size() <= 0) {
            return;
        }
        Question question = survey.getQuestions().get(0);
        // The score is stored as its decimal string before the survey is opened with false; for
        // example, 9 becomes "9".
        question.setAnswer(String.valueOf(score));
        handleOpenSurveyClicked(survey, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
