/*
 * Concrete welcome screen that uses the primary color for its button and adds a close button and
 * touch handling on the dialog container. Closing asks the hosting survey activity to dismiss the
 * survey.
 */
package com.instabug.survey.ui.survey.welcomepage;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.instabug.library.core.InstabugCore;
import com.instabug.survey.R;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.gestures.GesturesHandler;

public class WelcomeFragment extends WelcomeAbstractFragment implements View.OnTouchListener, GesturesHandler.GestureCallback {


    @Override
    public void close() {
        // The host must be a SurveyActivity, or the cast throws ClassCastException. Nothing
        // happens if there is no activity or no survey.
        if (getActivity() != null && survey != null) {
            ((SurveyActivity) getActivity()).dismissSurvey(survey);
        }
    }

    @Override
    protected int getTakeSurveyButtonColor() {
        return InstabugCore.getPrimaryColor();
    }

    public void handleDismissButtonClicked() {
        close();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // The parent sets up the shared views first, and the dismiss and container views are then
        // added on top.
        super.initViews(rootView, savedInstanceState);
        ImageView dismissView = (ImageView) findViewById(R.id.survey_partial_close_btn);
        LinearLayout container = (LinearLayout) findViewById(R.id.instabug_dialog_survey_container);

        if (container != null) {
            container.setOnTouchListener(this);
        }

        if (dismissView != null) {
            dismissView.setOnClickListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Passes every container touch to GesturesHandler, with this as callback. Returning true
        // consumes the event, so it does not reach views below.
        GesturesHandler.handle(v, event, true, true, this);

        return true;
    }

    @Override
    public void onClick(View v) {
        // The parent handles the take-survey button, and the id check here then catches the close
        // button.
        super.onClick(v);
        if (v.getId() == R.id.survey_partial_close_btn) {
            handleDismissButtonClicked();
        }
    }

    @Override
    public void onClick() {
    }
}
