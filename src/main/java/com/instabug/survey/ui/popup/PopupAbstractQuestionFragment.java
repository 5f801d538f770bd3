/*
 * Builds the presenter from the survey in its arguments and asks it for the primary question only
 * on a first creation. On recreation the presenter is rebuilt without asking again. Answers come
 * back through the contract callbacks, and each path ends in the host's submit or dismiss. Those
 * calls are dropped when the activity does not implement the callback interface. Subclasses decide
 * only how the feedback question is shown.
 */
package com.instabug.survey.ui.popup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivityCallback;

/**
 * The app-rating survey as dialogs over the host: asks the primary question when first shown,
 * then hands the answers to the host. A "no" leads to the feedback question (the third, or the
 * second when the rating goes through the Play in-app review).
 */
public abstract class PopupAbstractQuestionFragment extends Fragment implements PopupQuestionContract.View {

    private static final String KEY_SHOWN = "primary_shown";
    @Nullable
    protected PopupQuestionPresenter presenter;

    protected abstract void navigateToNegativeSecondaryQuestionFragment(Survey survey, Question question);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument key is KEY_SURVEY_ARGUMENT. Without arguments or a survey, presenter stays
        // null and nothing is asked.
        Survey survey = getArguments() == null ? null : (Survey) getArguments().getSerializable("KEY_SURVEY_ARGUMENT");
        if (survey != null) {
            presenter = new PopupQuestionPresenter(this, survey);
            if (savedInstanceState == null) presenter.showPrimaryQuestion();
        }
    }

    @Override
    public Fragment getViewContext() {
        return this;
    }

    @Nullable
    private SurveyActivityCallback host() {
        // Looked up on every call because getActivity is null while the fragment is detached, and
        // a null host makes the call do nothing.
        return getActivity() instanceof SurveyActivityCallback ? (SurveyActivityCallback) getActivity() : null;
    }

    @Override
    public void dismissSurvey(Survey survey) {
        if (host() != null) host().dismissSurvey(survey);
    }

    @Override
    public void submitSurvey(Survey survey) {
        if (host() != null) host().submitSurvey(survey);
    }

    @Override
    public void showNegativeSecondaryQuestion(Survey survey) {
        // The feedback question is index 1 with the Play in-app review and index 2 otherwise. For
        // example, a three-question survey without Play review shows question 2, while a
        // two-question one has no feedback question and submits straight away.
        int feedback = survey.isGooglePlayAppRating() ? 1 : 2;
        if (feedback < survey.getQuestions().size()) {
            navigateToNegativeSecondaryQuestionFragment(survey, survey.getQuestions().get(feedback));
        } else {
            submitSurvey(survey);
        }
    }

    /** "Rate us" yes: the response is sent and the app's store page opens. */
    @Override
    public void onPositiveSecondaryQuestionPositiveResponse(Survey survey) {
        if (getActivity() != null) {
            // Opens a market: link built from the package name. If no app can handle it, the error
            // is logged and the response is still submitted.
            Uri page = Uri.parse("market://details?id=" + getActivity().getPackageName());
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, page));
            } catch (ActivityNotFoundException e) {
                InstabugSDKLogger.e("IBG-Surveys", "No store app to open " + page);
            }
        }
        submitSurvey(survey);
    }

    @Override
    public void onPositiveSecondaryQuestionNegativeResponse(Survey survey) {
        submitSurvey(survey);
    }

    @Override
    public void onBetaAppPrimaryQuestionAnswered(Survey survey) {
        submitSurvey(survey);
    }
}
