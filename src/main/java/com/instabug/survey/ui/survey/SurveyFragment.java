/*
 * Full-screen survey fragment that adds a back button and a step progress bar to
 * SurveyAbstractFragment. newInstance packs the survey and animation flag into arguments.
 * initViews then builds the back button as an arrow icon, starting invisible, and themes the
 * progress bar. As pages change, handleOnPageSelected shows or hides the back button by position
 * and survey kind, and setQuestionsIndicator animates progress at 100 units per question. The
 * submit button and the progress fill use the Instabug primary color.
 */
package com.instabug.survey.ui.survey;

import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.ui.custom.MaterialMenuDrawable;
import com.instabug.library.util.LocaleHelper;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveysAnimations;

/**
 * put all the required functionality needed by all the full surveys.
 * such as set the question count, show back button when the question index > 1
 */

public class SurveyFragment extends SurveyAbstractFragment {
    private ImageView backButton;
    private ProgressBar surveyProgressStepBar;

    @Override
    protected int getSubmitButtonColor() {
        return InstabugCore.getPrimaryColor();
    }

    private void inflateBackButton() {
        backButton = findViewById(R.id.instabug_ic_survey_close);
        if (backButton == null) return;

        if (getActivity() != null) {
            // A thin white arrow icon, mirrored in right-to-left locales; it starts INVISIBLE,
            // matching handleOnPageSelected, which hides it on the first question.
            MaterialMenuDrawable materialMenu = new MaterialMenuDrawable(getActivity(),
                    ContextCompat.getColor(getActivity(), android.R.color.white),
                    MaterialMenuDrawable.Stroke.THIN);

            backButton.setImageDrawable(materialMenu.getCurrent());
            backButton.setOnClickListener(this);

            backButton.setVisibility(View.INVISIBLE);

            if (LocaleHelper.isRTL(getActivity())) {
                materialMenu.setRTLEnabled(true);
            }

            materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

            backButton.setContentDescription(getString(R.string.feature_request_go_back));
        }
    }


    private void inflateProgressBar() {
        surveyProgressStepBar = findViewById(R.id.survey_step_progressbar);
        if (surveyProgressStepBar == null) return;

        // Needs the bar's progress drawable to be a LayerDrawable with at least two layers: the
        // background layer is swapped for a theme drawable, and layer index 1 is tinted with the
        // primary color.
        LayerDrawable progressBarDrawable = (LayerDrawable) surveyProgressStepBar.getProgressDrawable();
        Drawable background;
        // Only the light theme gets the light background; every other theme gets the dark one.
        if (InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight)
            background = getResources().getDrawable(R.drawable.ibg_survey_progressbar_background_light);
        else
            background = getResources().getDrawable(R.drawable.ibg_survey_progressbar_background_dark);

        progressBarDrawable.setDrawableByLayerId(android.R.id.background, background);

        Drawable scale = progressBarDrawable.getDrawable(1);
        scale.setColorFilter(InstabugCore.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        surveyProgressStepBar.setProgressDrawable(progressBarDrawable);
    }

    public static SurveyFragment newInstance(Survey survey, boolean animate) {
        // Arguments come from getFragmentArgs, so the survey and animate flag survive fragment
        // recreation through the bundle.
        Bundle bundle = getFragmentArgs(survey, animate);
        SurveyFragment fragment = new SurveyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean shouldHandleKeyboardVisibility() {
        return true;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        inflateBackButton();
        inflateProgressBar();
    }

    /**
     * handle show or hide of the back buttons when the view pager scroll through
     * the survey questions
     */
    @Override
    public void handleOnPageSelected(int position, Survey survey) {
        super.handleOnPageSelected(position, survey);
        ImageView backButton = this.backButton;

        if (backButton == null) {
            return;
        }

        // For non-NPS surveys the button is hidden on the first question and visible elsewhere.
        // For NPS surveys it is hidden on the first and last questions and visible in between.
        // Only calls through setBackButtonVisibility animate; the others set visibility directly.
        if (!survey.isNPSSurvey()) {
            if (isFirstQuestion()) {
                setBackButtonVisibility(View.INVISIBLE);
            } else if (isLastQuestion()) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
        } else if (survey.isNPSSurvey()) {
            if (isLastQuestion()) {
                setBackButtonVisibility(View.INVISIBLE);
            } else if (isFirstQuestion()) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                setBackButtonVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set back button visibility and hide with animation if visibility state is changing
     *
     * @param visibility: the state of view visibility
     */
    private void setBackButtonVisibility(int visibility) {
        if (backButton == null) return;

        // The appear animation runs only when moving to VISIBLE from another state; a request to
        // hide runs the hide animation, and VISIBLE when already visible leaves the button as is.
        if (visibility == View.VISIBLE && backButton.getVisibility() != View.VISIBLE) {
            SurveysAnimations.appearAnimation(backButton);
        } else if (visibility != View.VISIBLE) {
            SurveysAnimations.hideAnimation(backButton);
        }
    }

    @Override
    protected void hideBackButton() { //hide back button
        setBackButtonVisibility(View.INVISIBLE);
    }

    @Override
    protected void showBackButton() {
        // Shown directly, with no animation.
        if (backButton != null) backButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgressbar(int visibility) {
        // The given visibility value is applied as is, so the same method can show the bar again
        // as well as hide it.
        View progressStepBar = surveyProgressStepBar;
        if (progressStepBar == null) {
            return;
        }
        progressStepBar.setVisibility(visibility);
    }


    @Override
    void setQuestionsIndicator(int position, int count) {
        ProgressBar progressBar = surveyProgressStepBar;
        if (progressBar == null) return;
        // The scale is count*100, so each step spans 100 units for the animation to move through.
        // Example: position 1 of 4 sets max 400 and animates from the current progress to 200 over
        // 200 ms.
        progressBar.setMax(count * 100);
        final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), (position + 1) * 100);
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }
}
