/*
 * Contract the survey presenter calls to display a survey and to set up the powered-by footer.
 */
package com.instabug.survey.ui.survey;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.survey.models.Survey;

public interface SurveyFragmentContract {

    interface View extends BaseContract.View<Fragment> {


        void showSurvey(Survey survey);

        void handlePoweredByFooter();
    }
}
