/*
 * Shows one multiple-choice survey question. The static factory packs the question and a height
 * flag into the fragment arguments, onCreate reads the question back, and onViewCreated sets the
 * title and builds a grid adapter over the answer options. A click on an option goes from the
 * adapter to onAnswerClicked, which stores the choice on the question and reports it through the
 * survey callbacks. getAnswer reads the selection from that adapter, so it only finds an answer
 * after showMcqQuestion has run.
 */
package com.instabug.survey.ui.survey.mcq;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.ui.survey.QuestionFragment;
import com.instabug.survey.ui.survey.SurveyFragmentCallbacks;

/**
 * this fragment is used for multi choice questions
 */
public abstract class MCQQuestionAbstractFragment extends QuestionFragment implements SurveyMCQGridAbstractAdapter.AnswerOnClickListener {

    protected GridView optionalAnswersGridView;
    protected SurveyMCQGridAbstractAdapter surveyMCQGridAdapter;

    public static MCQQuestionAbstractFragment newInstance(boolean shouldChangeContainerHeight, Question question, SurveyFragmentCallbacks surveyFragmentCallbacks) {

        Bundle args = new Bundle();

        // passing the question
        args.putSerializable("question", question);
        args.putBoolean("should_change_container_height", shouldChangeContainerHeight);
        // The declared type is abstract, but the factory always builds the concrete
        // MCQQuestionFragment.
        MCQQuestionAbstractFragment fragment = new MCQQuestionFragment();
        fragment.setArguments(args);
        // The callbacks are held on the instance rather than in the Bundle, and setRetainInstance
        // in onCreate keeps this same instance across configuration changes.
        fragment.setSurveyFragmentCallbacks(surveyFragmentCallbacks);

        return fragment;
    }

    @Override
    public String getAnswer() {
        // When there is no adapter or nothing is selected, a toast asks for an answer and null is
        // returned; the toast is skipped while the fragment has no context.
        if (surveyMCQGridAdapter != null && surveyMCQGridAdapter.getCurrentAnswer() != null)
            return surveyMCQGridAdapter.getCurrentAnswer();
        if (getContext() != null) {
            Toast.makeText(getContext(), getLocalizedString(R.string.instabug_str_error_survey_without_answer), Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    @Override
    protected int getLayout() {
        return R.layout.instabug_dialog_mcq_survey;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        questionTextView = view.findViewById(R.id.instabug_text_view_question);
        optionalAnswersGridView = view.findViewById(R.id.instabug_survey_mcq_grid_view);
        handleTextViewMaxLines();
    }


    /**
     * this called by the adapter sending the clicked mcq item
     * the clicked item will be the selected one
     *
     * @param view view clicked at
     */
    @Override
    public void onAnswerClicked(View view, String selectedAnswer) {
        // if question is null then return and do nothing
        if (question == null) return;

        // setting the clicked answer
        question.setAnswer(selectedAnswer);

        // The answer is stored on the question before this call, so the callback receives the
        // question with the new choice.
        if (surveyFragmentCallbacks != null) {
            surveyFragmentCallbacks.onAnswerMCQQuestion(question);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (getArguments() != null) {

            // Reads the question under the same key newInstance used; without arguments the field
            // stays null and onViewCreated shows nothing.
            question = (Question) getArguments().getSerializable("question");
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setFocusableInTouchMode(true);
        if (question != null)
            showMcqQuestion(question);
    }

    /**
     * this method initiate the adapter and set it to grid view
     */
    public void showMcqQuestion(Question question) {
        if (question == null) return;
        if (getActivity() == null) return;
        // If any of these checks returns early, no adapter is created and getAnswer finds no
        // selection.
        if (questionTextView == null) return;

        // set question title
        if (question.getTitle() != null)
            questionTextView.setText(question.getTitle());

        // create the adapter
        surveyMCQGridAdapter = new SurveyMCQGridAdapter(getActivity(), question, this);
        if (optionalAnswersGridView != null)
            optionalAnswersGridView.setAdapter(surveyMCQGridAdapter);
        // A question that already carries an answer opens with the matching option selected;
        // setAnswer compares case-insensitively and ignores null or empty answers.
        surveyMCQGridAdapter.setAnswer(question.getAnswer());
    }
}
