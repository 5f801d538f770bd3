/*
 * Concrete rate-us fragment that adds a close button shown only under TalkBack, and gates
 * container touches for surveys that cannot be dismissed. A close click finishes the NPS survey
 * through the hosting activity with true. Container touches reach the inherited onTouch only when
 * SurveysSettings reports the app live and the survey has store rating enabled; otherwise they are
 * consumed.
 */
package com.instabug.survey.ui.survey.rateus;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.instabug.library.util.AccessibilityUtils;
import com.instabug.survey.settings.SurveysSettings;
import com.instabug.survey.ui.SurveyAbstractActivity;
import com.instabug.survey.ui.SurveyActivity;

public class RateUsFragment extends RateUsAbstractFragment {

    /**
     * init close button
     * set the callback
     * show close button only when TalkBack is enabled
     */
    private void initCloseBtn(ImageView closeBtn) {
        if (AccessibilityUtils.isTalkbackEnabled()) {
            closeBtn.setOnClickListener(view -> {
                SurveyAbstractActivity surveyActivity = (SurveyActivity) getActivity();
                if (surveyActivity != null) {
                    surveyActivity.finishNPSSurvey(true);
                }
            });
            closeBtn.setVisibility(View.VISIBLE);
        } else {
            closeBtn.setOnClickListener(null);
            closeBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        // Without a close button, the container touch setup below is skipped as well.
        if (closeBtn == null) return;
        initCloseBtn(closeBtn);

        // Dismissible surveys keep the container's existing listeners.
        if (container != null && survey != null && !survey.isDismissible()) {
            container.setOnTouchListener(this);
            // The click listener is cleared so that onTouch alone decides what a touch does.
            container.setOnClickListener(null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, so a touch does nothing while no survey is set.
        if (survey == null)
            return true;

        if(SurveysSettings.isAppLive() && survey.isAppStoreRatingEnabled()) {
            return super.onTouch(v, event);
        }else return true;
    }
}
