/*
 * Base for the rate-us step that thanks the user: it binds a title, a message and a branding
 * image, tints them with the primary color and plays a staged entry animation. onCreate retains
 * the instance and reads the question from the arguments. initViews finds the views, applies
 * colors through overridable hooks, then schedules the animation. showRateUsQuestion fills the
 * title and message from the survey's thank-you texts, falling back to a default title string and
 * to the question title. With TalkBack on, focus moves to the thanks container once the view
 * exists.
 */
package com.instabug.survey.ui.survey.rateus;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.AccessibilityUtils;
import com.instabug.library.util.Colorizer;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.survey.QuestionFragment;
import com.instabug.survey.ui.survey.SurveyFragmentCallbacks;

public abstract class RateUsAbstractFragment extends QuestionFragment {
    /**
     * Title view, separate from the inherited questionTextView, which holds the thank-you message.
     */
    private TextView questionTitleTextView;
    private ImageView brandingImage;

    /**
     * Create new instance of the fragment
     *
     * @param survey                  the data source
     * @param surveyFragmentCallbacks the callback of surveys' fragments
     * @return new RateUsFragment instance associated to the provided survey
     */
    public static RateUsFragment newInstance(final Survey survey, SurveyFragmentCallbacks surveyFragmentCallbacks) {
        // Only the first question goes into the arguments, not the survey itself. An empty
        // question list makes get(0) throw.
        RateUsFragment fragment = new RateUsFragment();
        Bundle args = new Bundle();
        args.putSerializable("question", survey.getQuestions().get(0));
        fragment.setArguments(args);
        fragment.setSurveyFragmentCallbacks(surveyFragmentCallbacks);
        return fragment;
    }

    /**
     * apply animation to the thanks view
     */
    private void startIntoAnimation() {

        if (getContext() == null)
            return;

        Animation scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ib_srv_anim_fade_in_scale);
        Animation titleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ib_srv_anim_fly_in);
        Animation textAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ib_srv_anim_fly_in);

        // Staggers the entry: the branding image scales in at once, the title flies in after 300
        // ms and the message after 400 ms.
        titleAnimation.setStartOffset(300);
        textAnimation.setStartOffset(400);

        if (questionTitleTextView != null) {
            final TextView titleView = questionTitleTextView;
            // The animations wait for the first global layout so they run on measured views. If
            // the title view is missing, none of the three animations start.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so the animations fire on the first layout
                    // pass only, not on every later relayout.
                    titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (brandingImage != null) {
                        brandingImage.startAnimation(scaleAnimation);
                    }
                    if (questionTitleTextView != null) {
                        questionTitleTextView.startAnimation(titleAnimation);
                    }
                    if (questionTextView != null) {
                        questionTextView.startAnimation(textAnimation);
                    }
                }
            });
        }
    }

    @Override
    public String getAnswer() {
        return (question == null) ? null : question.getAnswer();
    }

    @Override
    protected int getLayout() {
        return R.layout.survey_rate_us_fragment;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        questionTitleTextView = rootView.findViewById(R.id.txt_rate_us_title);
        questionTextView = rootView.findViewById(R.id.txt_rate_us_question);
        brandingImage = rootView.findViewById(R.id.instabug_img_thanks);

        // The tint and background come from the overridable hooks below, so subclasses can recolor
        // without changing this wiring.
        if (brandingImage != null) {
            brandingImage.setColorFilter(getBrandingImageColorFilter());
            if (getContext() != null) {
                Drawable thanksDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ibg_survey_ic_thanks_background);
                if (thanksDrawable != null) {
                    brandingImage.setBackgroundDrawable(getBrandingImageBackgroundDrawable(thanksDrawable));
                }
            }
        }
        if (questionTitleTextView != null) {
            questionTitleTextView.setTextColor(getQuestionTitleTextColor());
        }
        // Called last, so the views it animates are already bound and styled.
        startIntoAnimation();
    }

    /**
     * Hook whose default tints the thanks background with the primary color.
     */
    protected Drawable getBrandingImageBackgroundDrawable(Drawable thanksDrawable) {
        return Colorizer.getPrimaryColorTintedDrawable(thanksDrawable);
    }

    protected int getQuestionTitleTextColor() {
        return InstabugCore.getPrimaryColor();
    }

    protected int getBrandingImageColorFilter() {
        return InstabugCore.getPrimaryColor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance across configuration changes, so the question field survives
        // activity re-creation.
        setRetainInstance(true);
        if (getArguments() != null) {
            question = (Question) getArguments().getSerializable("question");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is requested on the thanks container only when TalkBack is on, and only if the
        // layout has that container.
        if (AccessibilityUtils.isTalkbackEnabled()) {
            View rateUsThanksContainer = findViewById(R.id.thanks_container_layout);
            if (rateUsThanksContainer == null) return;
            rateUsThanksContainer.requestFocus();
        }
    }

    /**
     * show rate us questions on the view from the data source
     */
    public void showRateUsQuestion() {
        if (survey == null) {
            return;
        }
        // Both the message view and the question are required; without them no text is set, not
        // even the title.
        if (questionTextView == null || question == null) {
            return;
        }
        if (survey.getThankYouTitle() != null) {
            if (questionTitleTextView != null)
                questionTitleTextView.setText(survey.getThankYouTitle());
        } else {
            if (questionTitleTextView != null)
                questionTitleTextView.setText(R.string.instabug_custom_survey_thanks_title);
        }

        // The message prefers the survey's thank-you message, then the question title. With both
        // null the view keeps its current text.
        if (survey.getThankYouMessage() != null) {
            questionTextView.setText(survey.getThankYouMessage());
        } else if (question.getTitle() != null) {
            questionTextView.setText(question.getTitle());
        }
    }
}
