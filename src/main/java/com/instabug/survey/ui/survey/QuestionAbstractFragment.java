/*
 * Base question fragment that passes user actions to the hosting activity. A click on the question
 * reopens the survey in full form, and close either submits or dismisses it. onCreate takes the
 * shared Survey from SurveyActivity, so survey is set by the time initViews and the click handlers
 * read it; question is left for subclasses to assign. initViews prepares the shared views, rotates
 * non-partial layouts for right-to-left locales and, except in rate-us fragments, sets the
 * TalkBack announcement for the question. The class-level GesturesHandler state is cleared in
 * onDestroy.
 */
package com.instabug.survey.ui.survey;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.instabug.library.core.ui.InstabugBaseFragment;
import com.instabug.library.util.AccessibilityUtils;
import com.instabug.library.util.LocaleHelper;
import com.instabug.library.util.OrientationUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.SurveyActivityCallback;
import com.instabug.survey.ui.ViewType;
import com.instabug.survey.ui.gestures.GesturesHandler;
import com.instabug.survey.ui.survey.rateus.RateUsAbstractFragment;
import com.instabug.survey.ui.survey.rateus.RateUsFragment;

/**
 * Abstract fragment to be extended by all the survey fragments, It does only handels the action performed by the used
 * like clicking on the buttons and the some Gestures.
 * it has some abstract methods
 */

public abstract class QuestionAbstractFragment extends InstabugBaseFragment implements View.OnClickListener, GesturesHandler.GestureCallback {
    /**
     * Survey taken from SurveyActivity in onCreate; it stays null under any other host, and then
     * onClick and close return without doing anything.
     */
    protected Survey survey;
    /**
     * Question shown by this fragment; this class never assigns it, so
     * setupQuestionAnnouncementOrder skips the announcement until a subclass sets it.
     */
    protected Question question;
    protected TextView questionTextView;
    protected RelativeLayout container;
    protected View shadow;

    /**
     * Stored by setSurveyFragmentCallbacks for subclasses; nothing in this class reads it.
     */
    protected SurveyFragmentCallbacks surveyFragmentCallbacks;

    /**
     * @return the user answer when moving between the questions
     */
    public abstract String getAnswer();
    /**
     * @return true if the fragment is of type Partial such as partialTextSurveyFragment
     * false in case of being the BaseSurveyFragment
     */
    public abstract boolean isPartial();

    @Override
    public void onDestroy() {
        // GesturesHandler is cleared through a static call, so its state belongs to the class and
        // not to this fragment instance.
        GesturesHandler.destroy();
        super.onDestroy();
    }

    /**
     * Gesture callback click, which has no view to inspect: it always opens the full survey
     * without animation, with no filtering by view id.
     */
    @Override
    public void onClick() {     //click on the whole View (question)
        if (survey == null) {
            return;
        }
        handleOpenSurveyClicked(survey, false);
    }

    /**
     * Handles when the title of the fragment (question) is opened and the whole app goes
     * into full screen to start the survey.
     */
    protected void handleOpenSurveyClicked(Survey survey, boolean shouldAnimate) {
        // The height changes need SurveyActivity, so under any other host the whole method does
        // nothing, including the fragment swap.
        if (getActivity() == null || !(getActivity() instanceof SurveyActivity)) {
            return;
        }

        if (survey != null && survey.getQuestions() != null && survey.getQuestions().size() > 0) {
            // Height is chosen from the survey type and the first question's type. Survey type 2
            // (the value the presenter's isStoreRatingSurvey checks) or first type 3 gives
            // PRIMARY. First type 2 gives PRIMARY, then SECONDARY if any question has another
            // type. Anything else gives SECONDARY. Example: types [2, 2, 1] stop the loop at index
            // 2 and end on SECONDARY.
            if (survey.getType() == Survey.TYPE_STORE_RATING || survey.getQuestions().get(0).getType() == Question.TYPE_NPS) {
                ((SurveyActivity) getActivity()).setLayoutHeightSecondary(ViewType.PRIMARY, true);
            } else if (survey.getQuestions().get(0).getType() == Question.TYPE_STAR_RATING) {
                ((SurveyActivity) getActivity()).setLayoutHeightSecondary(ViewType.PRIMARY, true);
                // switch to the secondary layout if the survey mixes question types
                boolean singleTypeSurvey = true;
                for (Question question : survey.getQuestions()) {
                    if (question.getType() != Question.TYPE_STAR_RATING) {
                        singleTypeSurvey = false;
                        break;
                    }
                }
                if (!singleTypeSurvey) {
                    ((SurveyActivity) getActivity()).setLayoutHeightSecondary(ViewType.SECONDARY, true);
                }
            } else {
                ((SurveyActivity) getActivity()).setLayoutHeightSecondary(ViewType.SECONDARY, true);
            }
        }

        // The replace is committed only while the activity is resumed, because commit after state
        // is saved throws. Otherwise the height may change but the current fragment stays.
        if (getActivity() != null && getActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(0, 0)
                    .replace(R.id.instabug_fragment_container, SurveyFragment.newInstance(survey, shouldAnimate))
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return;
        }
        // Only SurveyActivity supplies the survey; any other host leaves survey null.
        if (getActivity() instanceof SurveyActivity) {
            survey = ((SurveyActivity) getActivity()).getSurvey();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Sets the activity background to opaque for question screens; without an activity no
        // views are looked up.
        if (getActivity() != null) {
            if (getActivity() instanceof SurveyActivity) {
                ((SurveyActivity) getActivity()).setBackgroundTransparent(false);
            }
        } else {
            return;
        }

        if (getContext() == null) {
            return;
        }

        shadow = findViewById(R.id.survey_shadow);

        questionTextView = rootView.findViewById(R.id.instabug_text_view_question);
        container = findViewById(R.id.instabug_survey_dialog_container);

        // With TalkBack on, the container is excluded from accessibility so focus lands on its
        // children. setScreenReaderFocusable exists only from API 28 (P), hence the version check.
        if (AccessibilityUtils.isTalkbackEnabled() && container != null) {
            int currentAPI = Build.VERSION.SDK_INT;
            container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (currentAPI >= Build.VERSION_CODES.P) {
                container.setScreenReaderFocusable(false);
            }
        }

        // flip the full (non partial) view in rtl languages
        if (getContext() != null) {
            // Only full layouts are flipped: the whole root view is rotated 180 degrees in
            // right-to-left locales.
            if (!isPartial() && LocaleHelper.isRTL(getContext())) {
                rootView.setRotation(180);
            }
        }

        // Rate-us fragments return here and get no question order announcement.
        if (this instanceof RateUsAbstractFragment) {
            return;
        }

        setupQuestionAnnouncementOrder(questionTextView);
    }

    /**
     * Handling showing the questionTextView as 3 lines when orientation is Landscape.
     */
    protected void handleTextViewMaxLines() {
        if (getActivity() == null) return;

        TextView questionTextView = this.questionTextView;
        // The three-line cap applies only in landscape; in portrait the text view keeps whatever
        // limit it already has.
        if (questionTextView != null && OrientationUtils.isInLandscape(getActivity())) {
            questionTextView.setMaxLines(3);
        }
    }

    public void setSurveyFragmentCallbacks(SurveyFragmentCallbacks surveyFragmentCallbacks) {
        this.surveyFragmentCallbacks = surveyFragmentCallbacks;
    }

    @Override
    public void close() {
        if (survey == null) {
            return;
        }
        // An NPS survey closed from RateUsFragment is submitted, since the rating given counts as
        // the response; every other close dismisses. Both paths need a host implementing
        // SurveyActivityCallback, otherwise nothing happens.
        if (survey.isNPSSurvey() && this instanceof RateUsFragment) { // on close we submit the response given by user
            if (getActivity() instanceof SurveyActivityCallback) {
                ((SurveyActivityCallback) getActivity()).submitSurvey(survey);
            }
        } else {
            if (getActivity() instanceof SurveyActivityCallback) {
                ((SurveyActivityCallback) getActivity()).dismissSurvey(survey);
            }
        }
    }

    /**
     * Setup the question to be correctly announced by accessibility.
     *
     * @param questionTextView
     */
    protected void setupQuestionAnnouncementOrder(TextView questionTextView) {
        // The content description is changed only while TalkBack is enabled; single-question
        // surveys get no order text.
        if (!AccessibilityUtils.isTalkbackEnabled()) return;

        // Set question announcement order.
        if (
                survey == null ||
                        survey.getQuestions().size() <= 1 ||
                        question == null ||
                        questionTextView == null
        ) return;

        final int questionTotalCount = survey.getQuestions().size();
        // Position is one-based: a question at list index 2 of 5 reads as 3 of 5. If indexOf does
        // not find the question, it returns -1, which gives 0.
        final int currentQuestionIndex = (survey.getQuestions().indexOf(question) + 1);
        questionTextView.setContentDescription(
                getString(
                        R.string.ibg_surveys_question_order_content_description,
                        currentQuestionIndex,
                        questionTotalCount,
                        question.getTitle()
                )
        );
    }

    public void focusAccessibilityOnView(View view) {
        if (view == null) return;

        // Accessibility focus is moved to the view, then a selected event is sent so the screen
        // reader reads it; the empty bundle carries no action arguments.
        final Bundle bundle = new Bundle();
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, bundle);
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }
}
