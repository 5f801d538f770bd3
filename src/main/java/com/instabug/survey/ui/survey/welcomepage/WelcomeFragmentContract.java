/*
 * Declares the view side of the welcome screen: it can draw the footer.
 */
package com.instabug.survey.ui.survey.welcomepage;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.ui.BaseContract;

public interface WelcomeFragmentContract {

    interface View extends BaseContract.View<Fragment> {
        void handlePoweredByFooter();
    }
}
