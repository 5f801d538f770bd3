/*
 * Shows the first multiple-choice question of a survey in a partial layout over a transparent
 * activity background, and hands off to the full survey once the user engages. newInstance packs
 * the survey and its first question into the arguments, and onCreate reads the survey back.
 * initViews and onViewCreated adjust the views after the superclass has built them. Picking an
 * answer records it on the survey's first question and passes the survey to
 * handleOpenSurveyClicked; a touch-scroll on the answer grid passes the survey without recording
 * anything.
 */
package com.instabug.survey.ui.survey.mcq.partial;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.survey.mcq.MCQQuestionFragment;

public class PartialMCQQuestionFragment extends MCQQuestionFragment {
    /**
     * Fade overlay over the answer grid, looked up in initViews; it stays null when the layout
     * lacks it.
     */
    private View fadeView;

    /**
     * Create new instance of the fragment
     *
     * @param survey the data source
     * @return new PartialMCQQuestionFragment instance associated to the provided survey
     */
    public static PartialMCQQuestionFragment newInstance(Survey survey) {
        Bundle args = new Bundle();
        args.putSerializable("survey", survey);
        // The survey must hold at least one question, otherwise get(0) throws
        // IndexOutOfBoundsException.
        args.putSerializable("question", survey.getQuestions().get(0));

        PartialMCQQuestionFragment partialMCQQuestionFragment = new PartialMCQQuestionFragment();
        partialMCQQuestionFragment.setArguments(args);
        return partialMCQQuestionFragment;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        fadeView = findViewById(R.id.survey_mcq_fade);

        // Without an attached activity the rest of the setup is skipped: background, shadow, grid
        // and fade.
        if (getActivity() == null) return;

        ((SurveyActivity) getActivity()).setBackgroundTransparent(true);

        if (shadow != null)
            shadow.setVisibility(View.VISIBLE);

        if (optionalAnswersGridView != null) {
            optionalAnswersGridView.setEnabled(true);
            optionalAnswersGridView.setVerticalScrollBarEnabled(false);
        }

        // The theme drawable, the visibility change and traversCloseBtnAfter all depend on the
        // fade view, so all three are skipped when it is absent.
        if (fadeView == null) return;

        // Only the light theme gets the light fade; every other theme value falls through to the
        // dark drawable.
        if (InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
            fadeView.setBackgroundResource(R.drawable.ibg_survey_mcq_fade_light);
        } else {
            fadeView.setBackgroundResource(R.drawable.ibg_survey_mcq_fade_dark);
        }

        fadeView.setVisibility(View.VISIBLE);
        traversCloseBtnAfter(R.id.instabug_survey_mcq_grid_container);
    }

    @Override
    public void onAnswerClicked(View view, String answer) {
        // A missing or empty question list makes the click a no-op: no answer is recorded and the
        // survey is not opened.
        if (survey == null || survey.getQuestions() == null || survey.getQuestions().size() == 0) {
            return;
        }
        Question question = survey.getQuestions().get(0);
        question.setAnswer(answer);
        handleOpenSurveyClicked(survey, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (optionalAnswersGridView == null) return;

        optionalAnswersGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // open the full survey once the user starts scrolling the answers
                if (survey != null &&  scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    handleOpenSurveyClicked(survey, false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }
}
