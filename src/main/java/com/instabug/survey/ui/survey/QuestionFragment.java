/*
 * Adds the close button and touch handling that question fragments share. initViews builds on the
 * base setup: the close button shows and responds only for dismissible surveys, and the container
 * always forwards clicks but forwards touches only when the survey is dismissible. Each touch goes
 * both to GesturesHandler and to a GestureDetector built on first use, where a hard swipe down
 * closes and a hard swipe up opens the full survey through the base class. onResume sets the
 * activity height for the partial text fragment and resets GesturesHandler.
 */
package com.instabug.survey.ui.survey;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.instabug.library.util.AccessibilityUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.ViewType;
import com.instabug.survey.ui.gestures.GestureListener;
import com.instabug.survey.ui.gestures.GesturesHandler;
import com.instabug.survey.ui.survey.mcq.partial.PartialMCQQuestionFragment;
import com.instabug.survey.ui.survey.nps.partial.PartialNpsQuestionFragment;
import com.instabug.survey.ui.survey.rateus.RateUsFragment;
import com.instabug.survey.ui.survey.starrating.partial.PartialStarRatingQuestionFragment;
import com.instabug.survey.ui.survey.text.partial.PartialTextQuestionFragment;
import com.instabug.survey.utils.KeyboardUtils;

/**
 * Abstract fragment to be extended by the other survey fragments,
 * it has some abstract methods
 */

public abstract class QuestionFragment extends QuestionAbstractFragment implements View.OnTouchListener {
    protected ImageView closeBtn;
    /**
     * Built on the first touch that has a context, then reused for every later touch.
     */
    private GestureDetector detector;

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        closeBtn = findViewById(R.id.survey_partial_close_btn);

        if (closeBtn != null && survey != null) {
            // When talkback is enabled, set the traversal order of the close button dynamically
            // using View.setAccessibilityTraversalAfter(int) so that it gets traversed.
            traversCloseBtnAfter(closeBtn.getRootView().getId());

            if (survey.isDismissible()) {
                closeBtn.setVisibility(View.VISIBLE);
                closeBtn.setOnClickListener(this);
            } else {
                closeBtn.setVisibility(View.GONE);
            }
        }

        if (container != null) {
            // The touch listener is set only for dismissible surveys, so swipe gestures do nothing
            // otherwise; the click listener is always set so the question can still be opened.
            if (survey != null && survey.isDismissible()) {
                container.setOnTouchListener(this);
            }
            container.setOnClickListener(this);
        }
    }

    @Override
    public boolean isPartial() {
        // Partial means one of the four partial subclasses; any other subclass counts as full,
        // which decides the RTL rotation and the flag passed to GesturesHandler.
        return (this instanceof PartialTextQuestionFragment) || (this instanceof PartialMCQQuestionFragment) ||
                (this instanceof PartialStarRatingQuestionFragment) || (this instanceof PartialNpsQuestionFragment);
    }

    @Override
    public void onClick(View v) {
        if (survey == null) {
            return;
        }
        // Routes by view id: the close button closes, and the container or question text opens the
        // full survey. Clicks with any other id are ignored.
        int id = v.getId();
        if (id == R.id.survey_partial_close_btn) { // handle close
            handleCloseButtonClicked(survey);
        } else if (id == R.id.instabug_survey_dialog_container || id == R.id.instabug_text_view_question) {
            if (id == R.id.instabug_text_view_question && (getActivity() == null || ((SurveyActivity) getActivity()).getCurrentViewType() == ViewType.SECONDARY)) { //no need to handle click
                //because when the user click on the title or question text when its totall survey it should not trigger the click event
                return;
            }
            handleOpenSurveyClicked(survey, false);
        }
    }

    protected void handleCloseButtonClicked(Survey survey) {
        if (getActivity() == null) {
            return;
        }
        // Same submit-or-close split as close(), but a non-NPS close goes through
        // SurveyActivity.handleCloseClicked instead of dismissSurvey.
        if (survey.isNPSSurvey() && this instanceof RateUsFragment) { // on close we submit the response given by user
            ((SurveyActivity) getActivity()).submitSurvey(survey);
        } else {
            ((SurveyActivity) getActivity()).handleCloseClicked(survey);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (survey == null || getActivity() == null || !(getActivity() instanceof SurveyActivity)) {
            return;
        }

        // Only the partial text fragment resizes here: store rating surveys get PRIMARY with
        // animation, and all others get PARTIAL without animation.
        if ((this instanceof PartialTextQuestionFragment)) {
            if (survey.isStoreRatingSurvey()) {
                ((SurveyActivity) getActivity()).setLayoutHeightSecondary(ViewType.PRIMARY, true);
            } else {
                ((SurveyActivity) getActivity()).setLayoutHeightSecondary(ViewType.PARTIAL, false);
            }
        }

        // Reset on every resume, so gesture tracking starts fresh while this fragment is shown.
        GesturesHandler.reset();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getActivity() == null) {
            return false;
        }

        // Any touch on the container hides the keyboard before the gesture is read.
        KeyboardUtils.hide(getActivity());
        //call the gestures class Helper to handle the gestures as before
        GesturesHandler.handle(v, event, isPartial(), false, this);

        if (detector == null && getContext() != null) {
            detector = new GestureDetector(getContext(), (new GestureListener(new GestureListener.GesturesCallback() {
                // Only hard vertical swipes act; left, right and click callbacks are left empty.
                @Override
                public void onSwipeLeft() {

                }

                @Override
                public void onSwipeRight() {

                }

                @Override
                public void onHardSwipeDown() {
                    QuestionFragment.this.close();
                }

                @Override
                public void onHardSwipeUp() {
                    QuestionFragment.this.onClick();
                }

                @Override
                public void onClick() {

                }
            })));
        }

        if (detector != null) {
            detector.onTouchEvent(event);
        }

        // Returning true consumes every touch, so the container's own onTouchEvent is not called
        // for it.
        return true;
    }

    protected void traversCloseBtnAfter(int viewId) {
        // Does nothing without TalkBack; initViews passes the root view id, so the close button is
        // reached after the root view.
        if (AccessibilityUtils.isTalkbackEnabled() && closeBtn != null) {
            closeBtn.setAccessibilityTraversalAfter(viewId);
        }
    }
}
