/*
 * Shows a survey's welcome screen as a fragment whose survey comes from its arguments, with a
 * title, subtitle and a take-survey button. Subclasses supply the button color. onCreate reads the
 * survey and creates the presenter, initViews finds the views and sets their texts, and
 * onViewCreated asks the presenter to draw the footer. Pressing the button removes the fragment in
 * the container and hands the survey to the navigator.
 */
package com.instabug.survey.ui.survey.welcomepage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.InstabugBaseFragment;
import com.instabug.library.util.DrawableUtils;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyNavigator;
import com.instabug.survey.utils.TextSizeCalculator;

public abstract class WelcomeAbstractFragment extends InstabugBaseFragment<WelcomeFragmentPresenter>
        implements WelcomeFragmentContract.View, View.OnClickListener {

    protected TextView title;
    private TextView subtitle;
    private Button takeSurvey;
    protected Survey survey;

    /**
     * Each text is the placeholder for its key, given the localized default string. A null view is
     * skipped, so a layout without one of these views still works.
     */
    private void addCustomPlaceHolders() {

        if (title != null) {
            title.setText(PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.SURVEYS_WELCOME_SCREEN_TITLE,
                    getLocalizedString(R.string.instabug_survey_welcome_feedback)));
        }

        if (subtitle != null) {
            subtitle.setText(PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.SURVEYS_WELCOME_SCREEN_SUBTITLE,
                    getLocalizedString(R.string.instabug_survey_welcome_feedback_msg)));
        }


        if (takeSurvey != null) {
            takeSurvey.setText(PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.SURVEYS_WELCOME_SCREEN_BUTTON,
                    getLocalizedString(R.string.instabug_survey_welcome_button)));
        }
    }

    /**
     * Stores the survey under "survey", which onCreate reads back. The method always builds the
     * concrete WelcomeFragment, whatever the declared return type.
     */
    public static WelcomeAbstractFragment newInstance(Survey survey) {
        Bundle args = new Bundle();
        args.putSerializable("survey", survey);
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayout() {
        return R.layout.instabug_survey_fragment_welcome_dialog;
    }

    @Override
    public void handlePoweredByFooter() {
        // Both the activity and rootView must exist, because the footer calls work on rootView.
        if (getActivity() != null && rootView != null) {
            InstabugCore.handlePbiFooter(rootView);
            InstabugCore.handlePbiFooterThemeColor(rootView, R.color.pbi_footer_color_dark, R.color.pbi_footer_color_light);
        }
    }

    /**
     * Each null check returns quietly. A missing survey, for example when no arguments were set,
     * makes the button do nothing.
     */
    public void handleTakeSurveyButtonClicked() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (survey == null) return;

        if (activity.getSupportFragmentManager() == null) return;

        // Removes whatever fragment sits in the container, with both animations set to 0 so it
        // goes at once. Only then does the navigator open the survey in the same fragment manager.
        Fragment welcomeFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.instabug_fragment_container);
        if (welcomeFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(0, 0).remove(welcomeFragment).commit();
        }
        SurveyNavigator.navigateToSurveyFromWelcomeScreen(getActivity().getSupportFragmentManager(), survey);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // The views are looked up before the context check, so title stays usable in onResume even
        // when the method returns early.
        takeSurvey = (Button) findViewById(R.id.ib_welcome_survey_take_survey);
        title = (TextView) findViewById(R.id.ib_welcome_survey_title);
        subtitle = (TextView) findViewById(R.id.ib_welcome_survey_text);

        // Without a context, requireContext below would throw, so the listener, colors and texts
        // are all left unset.
        if (getContext() == null) {
            return;
        }

        if (takeSurvey != null) {
            takeSurvey.setOnClickListener(this);
            takeSurvey.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white));
            // The background color comes from the subclass hook, while the text is always white.
            DrawableUtils.setColor(takeSurvey, getTakeSurveyButtonColor());
        }

        addCustomPlaceHolders();
    }

    /**
     * Color applied to the take-survey button background in initViews.
     */
    protected abstract int getTakeSurveyButtonColor();

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_welcome_survey_take_survey) {
            handleTakeSurveyButtonClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the survey stays null, and the button and close actions then do
        // nothing.
        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
        // The presenter must exist before onViewCreated, which reads it; fragment lifecycle order
        // gives that.
        presenter = new WelcomeFragmentPresenter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (title != null) {
            // Runs on every resume, so the title is sized again after each return to the screen.
            TextSizeCalculator.resize(title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Goes through the presenter, which calls back handlePoweredByFooter on this view.
        if (presenter != null) {
            presenter.handlePoweredByFooter();
        }
    }
}
