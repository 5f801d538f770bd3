/*
 * Asks the primary and positive-secondary rating questions through CustomQuestionDialog, using two
 * custom layouts instead of a standard alert. Each dialog's listener forwards positive, negative
 * and close clicks to the presenter inherited from the base fragment, and the presenter decides
 * what happens next. Close clicks lead to different presenter calls in the two dialogs: submit
 * after the store-rating question, dismiss after the primary one.
 */
package com.instabug.survey.ui.popup;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.instabug.survey.R;
import com.instabug.survey.models.Survey;

/**
 * A popup question fragment that shows its questions in custom layout dialogs.
 * Use the {@link PopupCustomizedQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PopupCustomizedQuestionFragment extends PopupQuestionFragment {

    /**
     * The framework needs a no-argument constructor to recreate the fragment, so the survey
     * travels in the arguments instead.
     */
    public PopupCustomizedQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param survey the {@link Survey}
     * @return a new instance of fragment PopupCustomizedQuestionFragment.
     */
    public static PopupCustomizedQuestionFragment newInstance(Survey survey) {
        Bundle args = new Bundle();
        // The survey is stored in the arguments Bundle under KEY_SURVEY_ARGUMENT, which requires
        // Survey to be Serializable.
        args.putSerializable("KEY_SURVEY_ARGUMENT", survey);
        PopupCustomizedQuestionFragment popupQuestionFragment = new PopupCustomizedQuestionFragment();
        popupQuestionFragment.setArguments(args);
        return popupQuestionFragment;
    }


    /**
     * The title parameter is not passed to the dialog. Only the message and the two answer labels
     * reach the store-rating layout.
     */
    @Override
    public void showAlertForPositiveSecondaryQuestion(String title, String message, String positiveAnswer, String negativeAnswer) {
        // A detached fragment has a null activity, so no dialog appears and the presenter is never
        // called.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new CustomQuestionDialog.Builder(activity)
                    .setLayoutRes(R.layout.instabug_custom_store_rating)
                    .setMessage(message)
                    .setPositiveCTA(positiveAnswer)
                    .setNegativeCTA(negativeAnswer)
                    .setDialogListener(new CustomQuestionDialog.CustomDialogListener() {
                        @Override
                        public void onPositiveActionCalled() {
                            if (presenter != null) {
                                presenter.positiveSecondaryOptionClicked();
                            }
                        }

                        @Override
                        public void onNegativeActionCalled() {
                            if (presenter != null) {
                                presenter.negativeSecondaryOptionClicked();
                            }
                        }

                        @Override
                        public void onDismissActionCalled() {
                            // Closing the store-rating dialog submits the survey with the answers
                            // recorded so far, while closing the primary dialog below dismisses
                            // the survey instead.
                            if (presenter != null) {
                                presenter.submitSurvey();
                            }
                        }
                    }).build();
        }
    }

    /**
     * Uses the feedback layout. The presenter supplies the answers with option 0 as positive and
     * option 1 as negative.
     */
    @Override
    public void showPrimaryQuestion(String title, String message, String positiveAnswer, String negativeAnswer) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new CustomQuestionDialog.Builder(activity)
                    .setLayoutRes(R.layout.instabug_custom_app_rating_feedback)
                    .setMessage(message)
                    .setPositiveCTA(positiveAnswer)
                    .setNegativeCTA(negativeAnswer)
                    .setDialogListener(new CustomQuestionDialog.CustomDialogListener() {
                        @Override
                        public void onPositiveActionCalled() {
                            if (presenter != null) {
                                presenter.positivePrimaryOptionClicked();
                            }
                        }

                        @Override
                        public void onNegativeActionCalled() {
                            if (presenter != null) {
                                // A negative answer to the primary question leads to the negative
                                // follow-up question rather than ending the survey.
                                presenter.showNegativeSecondaryQuestion();
                            }
                        }

                        @Override
                        public void onDismissActionCalled() {
                            if (presenter != null) {
                                // Closing the primary question dismisses the survey without
                                // recording an answer here.
                                presenter.dismissSurvey();
                            }
                        }
                    }).build();
        }
    }

}
