/*
 * Replaces whatever fills the survey container with the given fragment. The transaction is skipped
 * when there is no manager or its state is already saved, because committing then would throw. The
 * welcome-screen path uses it to show a SurveyFragment built with a true flag.
 */
package com.instabug.survey.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.survey.SurveyFragment;

/** Puts a survey screen in the host's fragment container. */
public final class SurveyNavigator {

    private SurveyNavigator() {
    }

    public static void navigateToFragment(FragmentManager fragmentManager, Fragment fragment, int enterAnimation, int exitAnimation) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) return;
        // replace with no back stack entry, so Back does not return to the previous screen.
        fragmentManager.beginTransaction().setCustomAnimations(enterAnimation, exitAnimation)
                .replace(R.id.instabug_fragment_container, fragment).commit();
    }

    public static void navigateToSurveyFromWelcomeScreen(FragmentManager fragmentManager, Survey survey) {
        navigateToFragment(fragmentManager, SurveyFragment.newInstance(survey, true), 0, 0);
    }
}
