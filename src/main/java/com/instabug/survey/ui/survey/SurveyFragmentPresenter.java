/*
 * Presenter that keeps a survey for the survey fragment view. It forwards show and footer calls to
 * the view only while the view reference still holds one, and checks whether a question has a
 * non-empty answer.
 */
package com.instabug.survey.ui.survey;

import android.text.TextUtils;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.survey.models.Survey;

public class SurveyFragmentPresenter extends BasePresenter<SurveyFragmentContract.View> implements BaseContract.Presenter {

    @SuppressWarnings("FieldCanBeLocal")
    private Survey survey;


    public SurveyFragmentPresenter(SurveyFragmentContract.View view, Survey survey) {
        super(view);
        this.survey = survey;
    }


    public void showSurvey() {
        // If the view is absent, the call does nothing; the survey passed is the one given to the
        // constructor.
        if (view != null && view.get() != null) {
            SurveyFragmentContract.View activity = view.get();
            if (activity != null) activity.showSurvey(survey);
        }
    }

    /**
     * @param index: the index of the question in the question list
     * @return true if the question is not null and answered false otherwise
     */
    public boolean hasValidAnswer(Survey survey, int index) {
        // For store rating surveys (type 2) the given index is ignored: question 1 is checked for
        // a Google Play rating, and question 2 otherwise.
        if (isStoreRatingSurvey(survey))
            index = survey.isGooglePlayAppRating() ? 1 : 2;

        int questionsSize = survey.getQuestions().size();
        boolean validAnswer = false;
        // An index at or beyond the size returns false without a lookup; any exception while
        // reading, such as a negative index, is reported as non-fatal and also gives false.
        // Example: index 3 in a three-question survey gives false.
        if (index < questionsSize) {
            try {
                validAnswer = !TextUtils.isEmpty(survey.getQuestions().get(index).getAnswer());
            } catch (Exception e) {
                IBGDiagnostics.reportNonFatal(e, "Error while getting question from survey questions list");
            }

        }
        return validAnswer;
    }

    public boolean isStoreRatingSurvey(Survey survey) {
        return survey.getType() == Survey.TYPE_STORE_RATING;
    }

    public void handlePowerByFooter() {
        if (view != null) {
            SurveyFragmentContract.View activity = view.get();
            if (activity != null) activity.handlePoweredByFooter();
        }

    }

}
