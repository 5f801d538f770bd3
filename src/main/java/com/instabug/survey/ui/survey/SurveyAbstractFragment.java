/*
 * Reads the survey and the animate flag from arguments built by getFragmentArgs and creates the
 * presenter. Once the view exists, it asks the presenter to show the survey, and showSurvey builds
 * the pages. The pager listener keeps currentPosition in step, and paging and every answer
 * callback refresh the submit button through refreshSubmitButton. The presenter decides whether a
 * question page's answer is valid. Subclasses supply the button colour, keyboard handling, back
 * button, progress bar and indicator.
 */
package com.instabug.survey.ui.survey;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.InstabugBaseFragment;
import com.instabug.library.util.DrawableUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.settings.SurveysSettings;
import com.instabug.survey.ui.SurveyActivityCallback;
import com.instabug.survey.ui.survey.adapter.QuestionsPagerAdapter;
import com.instabug.survey.ui.survey.mcq.MCQQuestionAbstractFragment;
import com.instabug.survey.ui.survey.nps.NPSAbstractQuestionFragment;
import com.instabug.survey.ui.survey.rateus.RateUsAbstractFragment;
import com.instabug.survey.ui.survey.rateus.RateUsFragment;
import com.instabug.survey.ui.survey.starrating.StarRatingQuestionAbstractFragment;
import com.instabug.survey.ui.survey.text.TextQuestionAbstractFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The full survey: a pager of question pages and a button that moves to the next page once the
 * current one is answered, and submits on the last. An NPS survey of a live app that asks for a
 * store rating ends on a rate-us page; an app-rating survey shows only its feedback question.
 */
public abstract class SurveyAbstractFragment extends InstabugBaseFragment<SurveyFragmentPresenter>
        implements SurveyFragmentContract.View, View.OnClickListener, SurveyFragmentCallbacks {

    private static final String KEY_SURVEY = "survey";
    private static final String KEY_ANIMATE = "animate";

    @Nullable
    protected Survey survey;
    @Nullable
    private ViewPager pager;
    @Nullable
    private Button submitButton;
    /**
     * Pages in pager order. When every question gets a page, page i is question i, and any rate-us
     * page comes after the last question.
     */
    private final List<QuestionAbstractFragment> pages = new ArrayList<>();
    /**
     * Index of the page the pager last reported, 0 before any selection.
     */
    private int currentPosition;

    protected static Bundle getFragmentArgs(Survey survey, boolean animate) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_SURVEY, survey);
        bundle.putBoolean(KEY_ANIMATE, animate);
        return bundle;
    }

    protected abstract int getSubmitButtonColor();

    protected abstract boolean shouldHandleKeyboardVisibility();

    /** Back button and progress bar: each survey screen decides per page how they show. */
    protected abstract void hideBackButton();

    protected abstract void showBackButton();

    protected abstract void hideProgressbar(int visibility);

    abstract void setQuestionsIndicator(int position, int count);

    @Override
    protected int getLayout() {
        return R.layout.instabug_survey_fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or a survey, presenter stays null and onViewCreated shows nothing.
        if (getArguments() != null) survey = (Survey) getArguments().getSerializable(KEY_SURVEY);
        if (survey != null) presenter = new SurveyFragmentPresenter(this, survey);
    }

    @Override
    protected void initViews(View rootView, @Nullable Bundle savedInstanceState) {
        pager = findViewById(R.id.instabug_survey_pager);
        submitButton = findViewById(R.id.ib_survey_btn_submit);
        if (submitButton != null) {
            submitButton.setOnClickListener(this);
            DrawableUtils.setColor(submitButton, getSubmitButtonColor());
        }
        // The fly-in plays only when the creator asked for it. Fragment arguments survive
        // recreation, so it plays again after a restore.
        if (getArguments() != null && getArguments().getBoolean(KEY_ANIMATE)) {
            rootView.startAnimation(android.view.animation.AnimationUtils.loadAnimation(rootView.getContext(), R.anim.ib_srv_anim_fly_in));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (presenter != null) {
            presenter.showSurvey();
            presenter.handlePowerByFooter();
        }
    }

    @Override
    public void showSurvey(Survey survey) {
        if (pager == null) return;
        // Cleared so that a repeated showSurvey does not double the pages.
        pages.clear();
        if (survey.isStoreRatingSurvey()) {
            // Same feedback index as the popup: 1 with the Play in-app review, otherwise 2. A
            // shorter survey gets no page at all.
            int feedback = survey.isGooglePlayAppRating() ? 1 : 2;
            if (feedback < survey.getQuestions().size()) pages.add(pageFor(survey.getQuestions().get(feedback)));
        } else {
            for (Question question : survey.getQuestions()) pages.add(pageFor(question));
            // A rate-us page is appended only for NPS surveys that have store rating enabled and
            // an app marked live.
            if (survey.isNPSSurvey() && survey.isAppStoreRatingEnabled() && SurveysSettings.isAppLive()) {
                pages.add(RateUsAbstractFragment.newInstance(survey, this));
            }
        }
        // The child fragment manager makes the pages belong to this fragment.
        pager.setAdapter(new QuestionsPagerAdapter(getChildFragmentManager(), pages));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                handleOnPageSelected(position, survey);
            }
        });
        // ViewPager does not report the initial page to the listener, so page 0 is set up by hand.
        // With no pages this is skipped and the button is left unchanged.
        if (!pages.isEmpty()) handleOnPageSelected(0, survey);
    }

    private QuestionAbstractFragment pageFor(Question question) {
        // Same type mapping as the teaser screens: unknown types get a text page.
        switch (question.getType()) {
            case Question.TYPE_MCQ:
                return MCQQuestionAbstractFragment.newInstance(false, question, this);
            case Question.TYPE_STAR_RATING:
                return StarRatingQuestionAbstractFragment.newInstance(false, question, this);
            case Question.TYPE_NPS:
                return NPSAbstractQuestionFragment.newInstance(false, question, this);
            default:
                return TextQuestionAbstractFragment.newInstance(false, question, this);
        }
    }

    public void handleOnPageSelected(int position, Survey survey) {
        currentPosition = position;
        setQuestionsIndicator(position, pages.size());
        // Only pages that are RateUsFragment instances count as rate-us. They hide the progress
        // bar and show their question.
        boolean rateUs = pages.get(position) instanceof RateUsFragment;
        if (rateUs) {
            hideProgressbar(View.INVISIBLE);
            ((RateUsAbstractFragment) pages.get(position)).showRateUsQuestion();
        } else {
            hideProgressbar(View.VISIBLE);
        }
        // The keyboard opens only when the subclass handles it and the page is a text question.
        if (shouldHandleKeyboardVisibility() && pages.get(position) instanceof TextQuestionAbstractFragment) {
            ((TextQuestionAbstractFragment) pages.get(position)).showKeyboard();
        }
        refreshSubmitButton();
    }

    protected boolean isFirstQuestion() {
        return currentPosition == 0;
    }

    protected boolean isLastQuestion() {
        // With a single page, the first page is also the last, so the button reads submit at once.
        return currentPosition == pages.size() - 1;
    }

    /**
     * A rate-us page always counts as answered, and any other page asks the presenter about
     * currentPosition. A null survey, a null presenter or no pages count as unanswered.
     */
    private boolean isCurrentPageAnswered() {
        return survey != null && presenter != null && !pages.isEmpty()
                && (pages.get(currentPosition) instanceof RateUsFragment || presenter.hasValidAnswer(survey, currentPosition));
    }

    private void refreshSubmitButton() {
        if (submitButton == null || pages.isEmpty()) return;
        submitButton.setText(isLastQuestion() ? R.string.instabug_survey_submit : R.string.instabug_survey_next);
        // Half alpha only looks disabled and the button still takes clicks, so onClick repeats the
        // check and shows the no-answer toast.
        submitButton.setAlpha(isCurrentPageAnswered() ? 1f : 0.5f);
    }

    @Override
    public void onClick(View view) {
        if (survey == null || pager == null) return;
        // A click from the close icon's id steps back one page, with no effect on page 0.
        if (view.getId() == R.id.instabug_ic_survey_close) {
            if (currentPosition > 0) pager.setCurrentItem(currentPosition - 1, true);
        } else if (view.getId() == R.id.ib_survey_btn_submit) {
            // An unanswered page blocks both next and submit. Submit reaches the host only when
            // the activity implements the callback.
            if (!isCurrentPageAnswered()) {
                Toast.makeText(view.getContext(), getLocalizedString(R.string.instabug_str_error_survey_without_answer), Toast.LENGTH_SHORT).show();
            } else if (!isLastQuestion()) {
                pager.setCurrentItem(currentPosition + 1, true);
            } else if (getActivity() instanceof SurveyActivityCallback) {
                ((SurveyActivityCallback) getActivity()).submitSurvey(survey);
            }
        }
    }

    @Override
    public void handlePoweredByFooter() {
        if (rootView != null) InstabugCore.handlePbiFooter(rootView);
    }

    /**
     * Each answer callback only refreshes the button's text and alpha for the current page.
     */
    @Override
    public void onAnswerMCQQuestion(Question question) {
        refreshSubmitButton();
    }

    @Override
    public void onAnswerNPSQuestion(Question question) {
        refreshSubmitButton();
    }

    @Override
    public void onAnswerRateQuestion(Question question) {
        refreshSubmitButton();
    }

    @Override
    public void onAnswerTextQuestion(Question question) {
        refreshSubmitButton();
    }
}
