/*
 * Presenter that only forwards the footer request to its view when the view is still present.
 */
package com.instabug.survey.ui.survey.welcomepage;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;

class WelcomeFragmentPresenter extends BasePresenter<WelcomeFragmentContract.View> implements BaseContract.Presenter {

    public WelcomeFragmentPresenter(WelcomeFragmentContract.View view) {
        super(view);
    }

    public void handlePoweredByFooter() {
        // Both the stored reference and the view it yields can be null, so each is checked before
        // the call is forwarded.
        if (this.view != null) {
            WelcomeFragmentContract.View view = this.view.get();
            if (view != null) {
                view.handlePoweredByFooter();
            }
        }

    }

}
