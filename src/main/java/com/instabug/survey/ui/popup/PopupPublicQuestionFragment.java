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
        args.putSerializable("KEY_SURVEY_ARGUMENT", survey);
        PopupPublicQuestionFragment popupQuestionFragment = new PopupPublicQuestionFragment();
        popupQuestionFragment.setArguments(args);
        return popupQuestionFragment;
    }


    @Override
    public void showAlertForPositiveSecondaryQuestion(String s, String s1, String s2, String s3) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new InstabugAlertDialog.Builder(activity)
                    .setTitle(s)
                    .setMessage(s1)
                    .setCancellable(false)
                    .setPositiveButton(s2, (dialogInterface, i) -> {
                        if (presenter != null) {
                            presenter.positiveSecondaryOptionClicked();
                        }
                    })
                    .setNegativeButton(s3, (dialogInterface, i) -> {
                        if (presenter != null) {
                            presenter.negativeSecondaryOptionClicked();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void showPrimaryQuestion(String s, String s1, String s2, String s3) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new InstabugAlertDialog.Builder(activity)
                    .setTitle(s)
                    .setMessage(s1)
                    .setCancellable(false)
                    .setPositiveButton(s2, (dialogInterface, i) -> {
                        if (presenter != null) {
                            presenter.positivePrimaryOptionClicked();
                        }
                    })
                    .setNegativeButton(s3, (dialogInterface, i) -> {
                        if (presenter != null) {
                            presenter.showNegativeSecondaryQuestion();
                        }
                    })
                    .show();
        }
    }


}
