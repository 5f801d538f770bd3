/*
 * Shows a single-question star-rating prompt over a transparent survey screen, where rating acts
 * as the entry into the full survey. newInstance stores the survey and its first question.
 * onCreate restores the survey after the parent has restored the question. This class replaces the
 * parent's rating handler: a change is copied into the survey's first question and the survey is
 * handed to handleOpenSurveyClicked.
 */
package com.instabug.survey.ui.survey.starrating.partial;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.instabug.library.util.OrientationUtils;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.custom.RatingAbstractView;
import com.instabug.survey.ui.survey.starrating.StarRatingQuestionFragment;

public class PartialStarRatingQuestionFragment extends StarRatingQuestionFragment {

    public static PartialStarRatingQuestionFragment newInstance(Survey survey) {
        Bundle bundle = new Bundle();
        // Precondition: the survey has at least one question, or get(0) throws.
        bundle.putSerializable("survey", survey);
        //noinspection ConstantConditions
        bundle.putSerializable("question", survey.getQuestions().get(0));
        PartialStarRatingQuestionFragment starRatingQuestionFragment = new PartialStarRatingQuestionFragment();
        starRatingQuestionFragment.setArguments(bundle);
        return starRatingQuestionFragment;
    }

    @Override
    protected void initViews(View container, Bundle savedInstanceState) {
        super.initViews(container, savedInstanceState);

        // Without an attached activity none of the screen styling below is applied.
        if (getActivity() == null) {
            return;
        }

        ((SurveyActivity) getActivity()).setBackgroundTransparent(true);

        // The shadow and close-button ordering need both views; otherwise the method stops here.
        if (closeBtn == null || shadow == null) {
            return;
        }
        shadow.setVisibility(View.VISIBLE);

        if (ratingBar != null) {
            traversCloseBtnAfter(ratingBar.getId());
        }
        // In landscape the rating bar's vertical margins shrink to 8 pixels top and bottom, and
        // requestLayout applies the new params.
        if (OrientationUtils.isInLandscape(getActivity()) && ratingBar != null) {
            RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) ratingBar
                    .getLayoutParams();
            l.setMargins(0, 8, 0, 8);
            ratingBar.setLayoutParams(l);
            ratingBar.requestLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
    }


    @Override
    public void onRatingChanged(RatingAbstractView ratingBar, float rating, boolean fromUser) {
        // Ignores the change until the bar exists and the survey has been restored with at least
        // one question.
        if (this.ratingBar == null || survey == null || survey.getQuestions() == null || survey.getQuestions().size() == 0)
            return;

        // Mirrors the value onto this fragment's own bar, whichever bar reported it.
        this.ratingBar.setRating(rating, false);
        // Writes to the survey's first question rather than the parent's question field,
        // truncating as the parent does, so 4.0 becomes "4".
        survey.getQuestions().get(0).setAnswer(String.valueOf((int) rating));

        handleOpenSurveyClicked(survey, false);
    }

}
