/*
 * Drives the two-step app-rating popup by recording answers on the survey's questions, choosing
 * the next step and telling the view to show, submit or dismiss. Option 0 of a question is treated
 * as the positive answer and option 1 as the negative one. A positive primary answer leads, on a
 * live app, to the second question or to Google Play's in-app review, and otherwise to the beta
 * path. A negative primary answer leads to the negative follow-up. The view comes from
 * this.view.get() and may be null, so each step checks it. The Play review info is fetched in the
 * constructor and used only once it has arrived.
 */
package com.instabug.survey.ui.popup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.InAppRatingCallback;
import com.instabug.survey.InAppRatingRequestCallback;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.settings.SurveysSettings;
import com.instabug.survey.utils.PlayStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupQuestionPresenter extends BasePresenter<PopupQuestionContract.View> implements BaseContract.Presenter {

    private Survey survey;
    /**
     * Filled asynchronously by the constructor's prepare callback. It stays null until that
     * succeeds, and stays null for good if it fails.
     */
    ReviewInfo playReviewInfo = null;


    PopupQuestionPresenter(PopupQuestionContract.View view, Survey survey) {
        super(view);
        this.survey = survey;
        // Preparation starts only for Play rating surveys whose view context, cast to Fragment, is
        // attached to an activity.
        if (this.survey.isGooglePlayAppRating()
                && view.getViewContext() != null
                && ((Fragment) view.getViewContext()).getActivity() != null) {
            PlayStoreUtils.prepareInAppRating(((Fragment) view.getViewContext()).getActivity(), new InAppRatingCallback() {
                @Override
                public void onSuccess(ReviewInfo playReviewInfo) {
                    // Saved for showGooglePlayInAppRating, which does nothing while this is still
                    // null.
                    PopupQuestionPresenter.this.playReviewInfo = playReviewInfo;
                    InstabugSDKLogger.d(
                            "IBG-Surveys",
                            "Google Play In-app review task succeeded"
                    );
                }

                @Override
                public void onFailure(Exception e) {
                    InstabugSDKLogger.e(
                            "IBG-Surveys",
                            "Requesting Google Play In-app review" +
                                    " failed",
                            e
                    );
                }
            });
        }
    }

    /**
     * Called when answers are shown and no answers are clicked
     */
    public void dismissSurvey() {
        PopupQuestionContract.View view = this.view.get();
        if (view != null && survey != null) {
            view.dismissSurvey(survey);
        }
    }

    /**
     * Beta path for an app that is not live. It records option 0 of question 0 and reports it, and
     * does nothing when there are no questions or no options.
     */
    void handleBetaAppAnswer() {
        final List<Question> questions = survey.getQuestions();
        if (questions != null && !questions.isEmpty()) {
            final ArrayList<String> answers = questions.get(0).getOptionalAnswers();

            if (answers != null && !answers.isEmpty()) {
                questions.get(0).setAnswer(answers.get(0)); // positive answer

                PopupQuestionContract.View view = this.view.get();
                if (view != null) {
                    view.onBetaAppPrimaryQuestionAnswered(survey);
                }
            }
        }
    }

    /**
     * Needs a second question with at least two options. It records option 1 and reports a
     * negative response, and otherwise does nothing. For example, options [Yes, No] record No.
     */
    void negativeSecondaryOptionClicked() {
        final List<Question> questions = survey.getQuestions();

        if (questions != null && questions.size() >= 2) {
            final ArrayList<String> optionalAnswers = survey.getQuestions().get(1).getOptionalAnswers();

            if (optionalAnswers != null && optionalAnswers.size() >= 2 &&
                    survey.getQuestions().get(1).getOptionalAnswers() != null &&
                    survey.getQuestions().get(1).getOptionalAnswers().size() != 0) {
                // set the 2nd answer to the secondary question {negative answer}
                survey.getQuestions().get(1).
                        setAnswer(survey.getQuestions().get(1).getOptionalAnswers().get(1));

                PopupQuestionContract.View view = this.view.get();
                if (view != null) {
                    view.onPositiveSecondaryQuestionNegativeResponse(survey);
                }
            }
        }
    }

    /**
     * Records option 0 of question 0, then branches on SurveysSettings.isAppLive() and the
     * survey's Play rating flag.
     */
    void positivePrimaryOptionClicked() {
        final ArrayList<String> optionalAnswers = survey.getQuestions().get(0).getOptionalAnswers();
        if (optionalAnswers != null) {
            survey.getQuestions().get(0).setAnswer(optionalAnswers.get(0));
        }

        if (SurveysSettings.isAppLive()) {
            if (!survey.isGooglePlayAppRating()) {
                showPositiveSecondaryQuestion();
            } else {
                // The survey is submitted before the review request, so the answer is sent even
                // when no review shows because playReviewInfo is still null.
                submitSurvey();
                showGooglePlayInAppRating();
            }
        } else {
            handleBetaAppAnswer();
        }
    }

    /**
     * With two or more questions and options on question 0, question 1 gets its option 0 recorded.
     * If question 1 has no options, the method returns before the rate event. With fewer than two
     * questions, no answer is set, but the rate event and positive response still happen.
     */
    void positiveSecondaryOptionClicked() {
        final List<Question> questions = survey.getQuestions();
        if (questions != null && questions.size() >= 2) {
            final ArrayList<String> optionalAnswers = survey.getQuestions().get(0).getOptionalAnswers();
            if (optionalAnswers != null && !optionalAnswers.isEmpty()) {
                if (survey.getQuestions().get(1).getOptionalAnswers() == null ||
                        survey.getQuestions().get(1).getOptionalAnswers().size() == 0) {
                    return;
                }
                // set the 1st answer to the 2nd question array[positive]
                survey.getQuestions().get(1).
                        setAnswer(survey.getQuestions().get(1).getOptionalAnswers().get(0));
            }
        }
        // Reached on every path except the early return above.
        survey.addRateEvent();

        PopupQuestionContract.View view = this.view.get();
        if (view != null) {
            view.onPositiveSecondaryQuestionPositiveResponse(survey);
        }
    }

    public void showGooglePlayInAppRating() {
        PopupQuestionContract.View view = this.view.get();
        // Skips silently when the view, the review info or the attached activity is missing. For
        // example, a positive tap before the prepare callback returns shows no Play review.
        if (view != null && playReviewInfo != null
                && view.getViewContext() != null
                && ((Fragment) view.getViewContext()).getActivity() != null) {
            PlayStoreUtils.requestInAppRating(((Fragment) view.getViewContext()).getActivity(), playReviewInfo, new InAppRatingRequestCallback() {
                @Override
                public void onFailure(Exception e) {
                    InstabugSDKLogger.e(
                            "IBG-Surveys",
                            "Showing Google Play In-app review" +
                                    " failed",
                            e
                    );
                }

                @Override
                public void onComplete(Task<Void> task) {
                    InstabugSDKLogger.d(
                            "IBG-Surveys",
                            "Google Play In-app review ready to show"
                    );
                }
            });
        }
    }

    /**
     * Records option 1 of question 0, the negative answer, before asking the view for the
     * follow-up. Fewer than two options means nothing happens.
     */
    public void showNegativeSecondaryQuestion() {
        ArrayList<Question> questions = survey.getQuestions();
        if (questions == null || questions.isEmpty())
            return;

        Question question = survey.getQuestions().get(0);
        if (question == null || question.getOptionalAnswers() == null ||
                question.getOptionalAnswers().size() < 2)
            return;

        question.setAnswer(question.getOptionalAnswers().get(1));

        PopupQuestionContract.View view = this.view.get();
        if (view != null) {
            view.showNegativeSecondaryQuestion(survey);
        }
    }

    /**
     * Asks only when question 1 exists with at least two options. It passes null as the title, the
     * question's title as the message, and options 0 and 1 as the positive and negative labels.
     */
    public void showPositiveSecondaryQuestion() {
        ArrayList<Question> questionArrayList = survey.getQuestions();
        if (questionArrayList == null || questionArrayList.size() < 2) {
            return;
        }
        Question question = questionArrayList.get(1);
        PopupQuestionContract.View view = this.view.get();
        if (view != null && question != null) {
            if (question.getOptionalAnswers() != null && question.getOptionalAnswers().size() >= 2) {
                view.showAlertForPositiveSecondaryQuestion(null, question.getTitle(),
                        question.getOptionalAnswers().get(0),
                        question.getOptionalAnswers().get(1));
            }
        }
    }

    /**
     * Same shape as the secondary question, but for question 0. With no survey, no questions or
     * fewer than two options, the view is never asked.
     */
    public void showPrimaryQuestion() {
        if (survey == null) {
            return;
        }
        List<Question> questions = survey.getQuestions();
        if (questions == null || questions.isEmpty()) {
            return;
        }
        Question question = survey.getQuestions().get(0);
        PopupQuestionContract.View view = this.view.get();
        if (view != null && question != null) {
            ArrayList<String> answers = question.getOptionalAnswers();
            if (answers != null && answers.size() >= 2) {
                view.showPrimaryQuestion(null, question.getTitle(),
                        answers.get(0),
                        answers.get(1));
            }
        }
    }

    /**
     * Used by the Play rating path and by closing the custom store-rating dialog.
     */
    public void submitSurvey() {
        PopupQuestionContract.View view = this.view.get();
        if (view != null && survey != null) {
            view.submitSurvey(survey);
        }
    }

}
