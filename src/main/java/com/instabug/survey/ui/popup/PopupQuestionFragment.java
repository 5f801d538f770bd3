/*
 * Shared base for both popup fragments, supplying navigation to the negative follow-up: it swaps
 * in a PartialTextQuestionFragment built from the survey and that question.
 */
package com.instabug.survey.ui.popup;

import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyNavigator;
import com.instabug.survey.ui.survey.text.partial.PartialTextQuestionFragment;

public abstract class PopupQuestionFragment extends PopupAbstractQuestionFragment {

    @Override
    protected void navigateToNegativeSecondaryQuestionFragment(Survey survey,
                                                               Question question) {
        SurveyNavigator.navigateToFragment(getFragmentManager(),
                PartialTextQuestionFragment.newInstance(survey,
                        question), 0, 0);
    }


}
