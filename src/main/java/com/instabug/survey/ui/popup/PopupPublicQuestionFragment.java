/*
 * Asks the primary and positive-secondary rating questions with standard InstabugAlertDialog
 * alerts and forwards each button's click to the inherited presenter. Both alerts are built with
 * setCancellable(false), and no dismiss callback is wired. The presenter therefore hears only
 * about the two answer buttons.
 */
package com.instabug.survey.ui.popup;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.instabug.library.ui.custom.InstabugAlertDialog;
import com.instabug.survey.models.Survey;

public class PopupPublicQuestionFragment extends PopupQuestionFragment {
    public PopupPublicQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param survey the {@link Survey}
     * @return a new instance of fragment PopupPublicQuestionFragment.
     */
    public static PopupPublicQuestionFragment newInstance(Survey survey) {
        Bundle args = new Bundle();
        // Uses the same argument key as the custom-layout variant.
        args.putSerializable("KEY_SURVEY_ARGUMENT", survey);
        PopupPublicQuestionFragment popupQuestionFragment = new PopupPublicQuestionFragment();
        popupQuestionFragment.setArguments(args);
        return popupQuestionFragment;
    }


    /**
     * Unlike the custom-layout variant, the title is passed to the alert, although the presenter
     * sends null for it.
     */
    @Override
    public void showAlertForPositiveSecondaryQuestion(String title, String message, String positiveAnswer, String negativeAnswer) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new InstabugAlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancellable(false)
                    .setPositiveButton(positiveAnswer, (dialogInterface, i) -> {
                        // The dialog and button index are ignored. The null check covers a
                        // fragment whose presenter is not set.
                        if (presenter != null) {
                            presenter.positiveSecondaryOptionClicked();
                        }
                    })
                    .setNegativeButton(negativeAnswer, (dialogInterface, i) -> {
                        if (presenter != null) {
                            presenter.negativeSecondaryOptionClicked();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showPrimaryQuestion(String title, String message, String positiveAnswer, String negativeAnswer) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new InstabugAlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancellable(false)
                    .setPositiveButton(positiveAnswer, (dialogInterface, i) -> {
                        if (presenter != null) {
                            presenter.positivePrimaryOptionClicked();
                        }
                    })
                    .setNegativeButton(negativeAnswer, (dialogInterface, i) -> {
                        // A negative answer to the primary question routes to the negative
                        // follow-up question.
                        if (presenter != null) {
                            presenter.showNegativeSecondaryQuestion();
                        }
                    })
                    .show();
        }
    }


}
