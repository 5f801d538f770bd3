/*
 * Shows a star-rating survey question and keeps the question's answer in step with the rating bar.
 * initViews finds the rating bar and registers this fragment as its listener, and onCreate reads
 * the Question back from the arguments. onViewCreated then sets the title and restores any stored
 * answer onto the bar. Each later rating change writes the whole-star count into the question as a
 * string and reports the question through the survey callbacks.
 */
package com.instabug.survey.ui.survey.starrating;

import android.os.Bundle;
import android.view.View;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.ui.custom.RatingAbstractView;
import com.instabug.survey.ui.survey.QuestionFragment;
import com.instabug.survey.ui.survey.SurveyFragmentCallbacks;

public abstract class StarRatingQuestionAbstractFragment extends QuestionFragment implements RatingAbstractView.OnRatingBarChangeListener {

    protected RatingAbstractView ratingBar;

    @Override
    protected int getLayout() {
        return R.layout.instabug_star_rating_question;
    }

    @Override
    protected void initViews(View container, Bundle savedInstanceState) {
        super.initViews(container, savedInstanceState);
        ratingBar = container.findViewById(R.id.ib_ratingbar);
        if (ratingBar != null) {
            ratingBar.setOnRatingBarChangeListener(this);
        }
    }

    /**
     * A null or empty answer leaves the bar as it is; a non-numeric answer makes Float.valueOf
     * throw.
     */
    private void handleSelectedAnswer(Question question) {
        if (question.getAnswer() != null && !question.getAnswer().isEmpty() && ratingBar != null) {
            ratingBar.setRating(Float.valueOf(question.getAnswer()), false);
        }
    }

    /**
     * Always builds the concrete StarRatingQuestionFragment. The question travels in the arguments
     * so onCreate can read it back, but the callbacks are only set on this instance.
     */
    public static StarRatingQuestionAbstractFragment newInstance(boolean shouldChangeContainerHeight, Question question, SurveyFragmentCallbacks surveyActivity) {
        StarRatingQuestionAbstractFragment starRatingQuestionFragment = new StarRatingQuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        bundle.putSerializable("should_change_container_height", shouldChangeContainerHeight);
        starRatingQuestionFragment.setArguments(bundle);
        starRatingQuestionFragment.setSurveyFragmentCallbacks(surveyActivity);
        return starRatingQuestionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the callbacks field across configuration changes, since it is
        // not stored in the bundle.
        setRetainInstance(true);
        if (getArguments() != null) {
            question = (Question) getArguments().getSerializable("question");
        }

    }

    @Override
    public void onRatingChanged(RatingAbstractView ratingBar, float rating, boolean fromUser) {
        if (question == null) return;
        // Ratings below one clear the answer; otherwise the value is truncated, so 3.5 is stored
        // as "3".
        if (rating >= 1) {
            question.setAnswer((int) rating + "");
        } else {
            question.setAnswer(null);
        }
        if (surveyFragmentCallbacks != null) {
            surveyFragmentCallbacks.onAnswerRateQuestion(question);
        }
    }

    @Override
    public String getAnswer() {
        if (ratingBar != null) {
            // Truncates the bar's current value, so an untouched bar gives "0" rather than null.
            return (int) ratingBar.getRating() + "";
        }
        return null;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        showRatingQuestion(question);
    }

    protected void showRatingQuestion(Question question) {
        // Without a title the stored answer is not restored either.
        if (questionTextView == null || question == null || question.getTitle() == null)
            return;
        questionTextView.setText(getQuestionTitle(question.getTitle()));
        handleSelectedAnswer(question);
    }

    protected String getQuestionTitle(String title) {
        return title;
    }
}
