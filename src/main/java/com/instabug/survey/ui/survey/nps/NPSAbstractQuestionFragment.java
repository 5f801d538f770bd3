/*
 * Base for net promoter score questions: it shows the question title and any earlier score, and
 * turns a selected score into the question's answer. onCreate reads the question from the
 * arguments. initViews binds the NpsView and registers this fragment as its selection listener,
 * and onViewCreated then fills the views through showNPSQuestion. A score arrives in
 * onScoreSelected, is stored as its decimal string and is reported through the survey callbacks;
 * showNPSQuestion parses that same string back into the view. Subclasses can reshape the shown
 * title by overriding getQuestionTitle.
 */
package com.instabug.survey.ui.survey.nps;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.instabug.library.util.AccessibilityUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.ui.custom.NpsAbstractView;
import com.instabug.survey.ui.custom.NpsView;
import com.instabug.survey.ui.survey.QuestionFragment;
import com.instabug.survey.ui.survey.SurveyFragmentCallbacks;

public abstract class NPSAbstractQuestionFragment extends QuestionFragment implements NpsAbstractView.OnNpsSelectionListener {
    protected NpsView npsLayout;

    /**
     * Create new instance of the NPS question fragment
     *
     * @param shouldChangeContainerHeight whether the fragment should change its container height
     * @param question                  the data source
     * @param surveyFragmentCallbacks the callback of surveys' fragments
     * @return a new NPSQuestionFragment fragment instance
     */
    public static NPSQuestionFragment newInstance(boolean shouldChangeContainerHeight, Question question, SurveyFragmentCallbacks surveyFragmentCallbacks) {
        // Always builds the concrete NPSQuestionFragment. The height flag and the question go into
        // the arguments, while the callbacks are set directly on the instance.
        NPSQuestionFragment fragment = new NPSQuestionFragment();
        Bundle args = new Bundle();
        args.putBoolean("should_change_container_height",shouldChangeContainerHeight);
        args.putSerializable("question", question);
        fragment.setArguments(args);
        fragment.setSurveyFragmentCallbacks(surveyFragmentCallbacks);
        return fragment;
    }

    @Override
    protected int getLayout() {
        return R.layout.instabug_dialog_nps_survey;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        npsLayout = (NpsView) rootView.findViewById(R.id.instabug_survey_nps_layout);

        // With TalkBack on, the existing description is extended with both scale-end hints in the
        // form "description low-hint. high-hint". Nothing changes when the view has no
        // description.
        if (AccessibilityUtils.isTalkbackEnabled() && questionTextView != null && questionTextView.getContentDescription() != null) {
            String newContentDescription = questionTextView.getContentDescription() + " " + getString(R.string.ibg_surveys_nps_less_likely_content_description) + ". " + getString(R.string.ibg_surveys_nps_very_likely_content_description);
            if (questionTextView != null)
                questionTextView.setContentDescription(newContentDescription);
        }

        if (npsLayout != null)
            npsLayout.setOnSelectionListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the question field and the
        // callbacks set in newInstance survive a rotation.
        setRetainInstance(true);
        if (getArguments() != null) {
            question = (Question) getArguments().getSerializable("question");
        }
    }

    @Override
    public void onScoreSelected(int score) {
        if (question == null) {
            return;
        }
        // The score is stored as text, for example 7 becomes "7", which showNPSQuestion later
        // turns back into a number with Integer.parseInt.
        question.setAnswer(String.valueOf(score));
        if (surveyFragmentCallbacks != null)
            this.surveyFragmentCallbacks.onAnswerNPSQuestion(this.question);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showNPSQuestion(question);
    }
    /**
     * show NPS question from the data source
     *
     * @param question the question to show
     */
    void showNPSQuestion(Question question) {
        if (question == null) {
            return;
        }
        if (questionTextView != null && question.getTitle() != null) {
            String title = question.getTitle();
            questionTextView.setText(getQuestionTitle(title));
        }
        // A null or empty answer leaves the NPS view untouched. A stored answer must be a decimal
        // integer, or parseInt throws NumberFormatException.
        if (npsLayout != null && question.getAnswer() != null && question.getAnswer().length() > 0)
            npsLayout.setScore(Integer.parseInt(question.getAnswer()));
    }

    /**
     * Hook for subclasses; by default the title is shown unchanged.
     */
    protected String getQuestionTitle(String title) {
        return title;
    }

    @Override
    public String getAnswer() {
        return (question == null) ? null : question.getAnswer();
    }
}
