/*
 * Shows a free-text survey question and mirrors what the user types into the question's answer.
 * initViews looks up the title and answer views and sizes the input, and onCreate reads the
 * Question from the arguments. onViewCreated fills in the title, hint and any saved answer, then
 * attaches this fragment as a TextWatcher after 200 ms. From then on each edit stores the full
 * text and reports it through the survey callbacks. onDestroyView detaches the watcher and cancels
 * an attach that is still pending.
 */
package com.instabug.survey.ui.survey.text;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.ui.survey.QuestionFragment;
import com.instabug.survey.ui.survey.SurveyFragmentCallbacks;
import com.instabug.survey.utils.KeyboardUtils;

public abstract class TextQuestionAbstractFragment extends QuestionFragment implements TextWatcher{

    protected EditText answerEditText;
    /**
     * Holds the pending task that attaches the watcher, so onDestroyView can cancel it if the view
     * goes away first.
     */
    private Runnable startTextWatcherRunnable;

    @Override
    protected void initViews(View container, Bundle savedInstanceState) {
        super.initViews(container, savedInstanceState);
        questionTextView = (TextView) container.findViewById(R.id.instabug_text_view_question);
        answerEditText = (EditText) container.findViewById(R.id.instabug_edit_text_answer);
        if (answerEditText != null) {
            // Height comes from a dimension resource; the cast below assumes the field sits in a
            // RelativeLayout, and the bottom margin is 10 pixels.
            answerEditText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.question_answer_text_height);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) answerEditText.getLayoutParams();
            layoutParams.bottomMargin = 10;
            handleTextViewMaxLines();
        }
    }
    @Override
    protected int getLayout() {
        return R.layout.instabug_dialog_text_survey;
    }

    private void handleSelectedAnswer(Question question) {
        // A null or empty saved answer leaves the field's current text unchanged.
        if (question.getAnswer() != null && !question.getAnswer().isEmpty() && answerEditText != null) {
            answerEditText.setText(question.getAnswer());
        }
    }

    /**
     * Always builds the concrete TextQuestionFragment; the callbacks are set on the instance
     * rather than stored in the arguments.
     */
    public static TextQuestionAbstractFragment newInstance(boolean shouldChangeContainerHeight, Question question, SurveyFragmentCallbacks surveyActivity) {
        TextQuestionAbstractFragment textQuestionFragment = new TextQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        bundle.putBoolean("should_change_container_height", shouldChangeContainerHeight);
        textQuestionFragment.setArguments(bundle);
        textQuestionFragment.setSurveyFragmentCallbacks(surveyActivity);
        return textQuestionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the callbacks field across configuration changes.
        setRetainInstance(true);
        if (getArguments() != null) {
            question = (Question) getArguments().getSerializable("question");
        }
    }


    @Override
    public void onDestroy() {
        // Once the callbacks are cleared, afterTextChanged still saves the answer but reports
        // nothing.
        surveyFragmentCallbacks = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (answerEditText!=null){
            // The watcher is removed first, so text changes on a detached view no longer write
            // answers.
            answerEditText.removeTextChangedListener(this);
            if (startTextWatcherRunnable != null){
                // Cancels the delayed attach if it has not run yet.
                answerEditText.removeCallbacks(startTextWatcherRunnable);
                startTextWatcherRunnable = null;
                answerEditText=null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusableInTouchMode(true);
        if (question != null) {
            showTextQuestion(question);
        }
    }

    /**
     * Required by TextWatcher; no work happens here because the answer is read in
     * afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (question == null)
            return;
        // Each edit overwrites the answer with the whole current text, including whitespace-only
        // text.
        question.setAnswer(s.toString());
        if (surveyFragmentCallbacks != null) {
            surveyFragmentCallbacks.onAnswerTextQuestion(question);
        }
    }


    @Override
    public String getAnswer() {
        // Whitespace-only input counts as no answer and returns null; any other input is returned
        // untrimmed, so "  ok " stays "  ok ".
        if (answerEditText != null && !answerEditText.getText().toString().trim().equals("")) {
            return answerEditText.getText().toString();
        }
        return null;
    }


    public void showKeyboard() {
        if (getActivity() != null && answerEditText != null) {
            // The field takes focus first so the keyboard opens for it.
            answerEditText.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), answerEditText);
        }
    }

    public void showTextQuestion(Question question) {
        final EditText editText = answerEditText;
        TextView textView = questionTextView;
        if (textView != null && editText != null) {
            String questionText = null;
            if (question.getTitle() != null) {
                questionText = getQuestionTitle(question.getTitle());
            }
            if (questionText != null) {
                textView.setText(questionText);
                // Marks the question text as the accessibility label for the answer field.
                ViewCompat.setLabelFor(textView, editText.getId());
            }
            editText.setHint(getLocalizedString(R.string.instabug_str_hint_enter_your_answer));
            // The watcher is attached after a delay, so setting the restored answer below doesn't trigger it
            startTextWatcherRunnable = new Runnable() {
                @Override
                public void run() {
                    editText.addTextChangedListener(TextQuestionAbstractFragment.this);
                }
            };
            // If the view is destroyed within the 200 ms, onDestroyView removes this callback
            // before it runs.
            editText.postDelayed(startTextWatcherRunnable, 200);
            handleSelectedAnswer(question);
        }
    }

    /**
     * Hook for subclasses to change the title; the default returns it unchanged.
     */
    protected String getQuestionTitle(String title) {
        return title;
    }
}
