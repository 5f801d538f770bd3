/*
 * newIntent carries the survey as a serializable extra, and onCreate reads it back. If it is
 * missing, onCreate finishes at once. On a fresh start it reports the survey as shown and picks
 * the first screen. Hosted screens call back in to resize the fragment container, switch the
 * dimmed background and end the survey. Both ending paths report to the surveys manager and then
 * finish. currentViewType records the last requested size even while the container is absent, so
 * screens can read it back.
 */
package com.instabug.survey.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.survey.R;
import com.instabug.survey.SurveysManager;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.settings.SurveysSettings;
import com.instabug.survey.ui.popup.PopupCustomizedQuestionFragment;
import com.instabug.survey.ui.popup.PopupPublicQuestionFragment;
import com.instabug.survey.ui.survey.mcq.partial.PartialMCQQuestionFragment;
import com.instabug.survey.ui.survey.nps.partial.PartialNpsQuestionFragment;
import com.instabug.survey.ui.survey.starrating.partial.PartialStarRatingQuestionFragment;
import com.instabug.survey.ui.survey.text.partial.PartialTextQuestionFragment;
import com.instabug.survey.ui.survey.welcomepage.WelcomeFragment;
import com.instabug.survey.utils.ViewUtilsKt;

/**
 * Hosts a survey over the app: the app-rating popup, the welcome page, or a teaser of the first
 * question that opens the full survey; ends by submitting or dismissing it.
 */
public class SurveyActivity extends SurveyAbstractActivity {

    private static final String KEY_SURVEY = "survey";
    private Survey survey;
    /**
     * PARTIAL until showFirstScreen or a screen asks for another size.
     */
    private ViewType currentViewType = ViewType.PARTIAL;
    private ViewGroup root;
    private ViewGroup container;

    public static Intent newIntent(Context context, Survey survey) {
        return new Intent(context, SurveyActivity.class).putExtra(KEY_SURVEY, survey);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so the views inflated afterwards use the dark or
        // light survey style that matches the SDK theme.
        setTheme(InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeDark ? R.style.InstabugSurveyDark : R.style.InstabugSurveyLight);
        super.onCreate(savedInstanceState);
        survey = (Survey) getIntent().getSerializableExtra(KEY_SURVEY);
        // A missing survey finishes the activity before any view is set, so root and container
        // stay null and the sizing and background methods do nothing.
        if (survey == null) {
            finish();
            return;
        }
        setContentView(R.layout.instabug_survey_activity);
        root = findViewById(R.id.instabug_survey_activity_root);
        container = findViewById(R.id.instabug_fragment_container);
        ViewUtilsKt.addSystemWindowInsetToPadding(root, true, true, true, true);
        // On recreation the fragment manager restores the screen that was showing, so the shown
        // report and the first screen happen once per launch.
        if (savedInstanceState == null) {
            SurveysManager.getInstance().onSurveyShown(survey);
            showFirstScreen();
        }
    }

    private void showFirstScreen() {
        Fragment first;
        // An app-rating survey always gets the popup, even when the welcome screen is on.
        // Otherwise the welcome page is shown if enabled, and otherwise a teaser of question 0.
        if (survey.isStoreRatingSurvey()) {
            setLayoutHeightSecondary(ViewType.PRIMARY, false);
            first = SurveysSettings.isCustomizationEnabled() ? PopupCustomizedQuestionFragment.newInstance(survey)
                    : PopupPublicQuestionFragment.newInstance(survey);
        } else if (Boolean.TRUE.equals(SurveysSettings.shouldShowSurveysWelcomeScreen())) {
            setLayoutHeightSecondary(ViewType.SECONDARY, false);
            first = WelcomeFragment.newInstance(survey);
        } else {
            setLayoutHeightSecondary(ViewType.PARTIAL, false);
            // Needs at least one question. Any type other than MCQ, star rating and NPS gets the
            // text teaser.
            switch (survey.getQuestions().get(0).getType()) {
                case Question.TYPE_MCQ:
                    first = PartialMCQQuestionFragment.newInstance(survey);
                    break;
                case Question.TYPE_STAR_RATING:
                    first = PartialStarRatingQuestionFragment.newInstance(survey);
                    break;
                case Question.TYPE_NPS:
                    first = PartialNpsQuestionFragment.newInstance(survey);
                    break;
                default:
                    first = PartialTextQuestionFragment.newInstance(survey);
            }
        }
        SurveyNavigator.navigateToFragment(getSupportFragmentManager(), first, 0, 0);
    }

    @Override
    public Survey getSurvey() {
        return survey;
    }

    public ViewType getCurrentViewType() {
        return currentViewType;
    }

    /** Sizes the survey: all of the screen for SECONDARY, its content's height otherwise. */
    public void setLayoutHeightSecondary(ViewType viewType, boolean animate) {
        // The type is stored before the null check, so a call made before the views exist still
        // records it. PRIMARY and PARTIAL both give WRAP_CONTENT and differ only in what
        // getCurrentViewType reports.
        currentViewType = viewType;
        if (container == null) return;
        // The delayed transition on root animates the height change on the next layout pass.
        if (animate) TransitionManager.beginDelayedTransition(root);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = viewType == ViewType.SECONDARY ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);
    }

    /** A teaser leaves the app visible around it; a full survey dims it. */
    public void setBackgroundTransparent(boolean transparent) {
        // #99000000 is black at alpha 0x99, about 60% opaque.
        if (root != null) root.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.parseColor("#99000000"));
    }

    @Override
    public void submitSurvey(Survey survey) {
        // isFinishing stops a second submit or dismiss, such as from a double tap, from reaching
        // the manager after the first one has called finish.
        if (isFinishing()) return;
        SurveysManager.getInstance().submit(survey);
        finish();
    }

    @Override
    public void dismissSurvey(Survey survey) {
        if (isFinishing()) return;
        SurveysManager.getInstance().dismiss(survey);
        finish();
    }

    /**
     * Goes through dismissSurvey, so a close click after finishing is ignored too.
     */
    public void handleCloseClicked(Survey survey) {
        dismissSurvey(survey);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // super is not called, so a non-dismissible survey swallows back presses and only
        // submitting or an in-survey dismiss ends it.
        if (survey.isDismissible()) dismissSurvey(survey);
    }
}
