/*
 * Declares what the app-rating popup presenter can ask of its fragment. It can show the primary
 * and positive secondary prompts with their title, message and two answer labels, move to the
 * negative feedback question, and hand the survey back for submission or dismissal after each kind
 * of answer.
 */
package com.instabug.survey.ui.popup;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.survey.models.Survey;

public interface PopupQuestionContract {

    interface View extends BaseContract.View<Fragment> {
            void showAlertForPositiveSecondaryQuestion(String title, String message,
                                                       String positiveAnswer, String negativeAnswer);
            void showPrimaryQuestion(String title, String message,
                                                       String positiveAnswer, String negativeAnswer);
            void dismissSurvey(Survey survey);
            void showNegativeSecondaryQuestion(Survey survey);
            void onPositiveSecondaryQuestionPositiveResponse(Survey survey);
            void onPositiveSecondaryQuestionNegativeResponse(Survey survey);
            void submitSurvey(Survey survey);
            void onBetaAppPrimaryQuestionAnswered(Survey survey);

    }
}
