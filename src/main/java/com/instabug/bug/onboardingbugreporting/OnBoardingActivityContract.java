/*
 * The view side of the welcome message screen: the calls that set up its pages, closing, footer
 * and localized text.
 */
package com.instabug.bug.onboardingbugreporting;

import androidx.appcompat.app.AppCompatActivity;

import com.instabug.library.core.ui.BaseContract;

import java.util.List;

public interface OnBoardingActivityContract {

    interface View extends BaseContract.View<AppCompatActivity> {

        void enableClickToClose();

        void handlePowerByInstabugFooter();

        void loadViewPager(List<OnboardingPagerFragment> fragments);

        void dismiss();

        String getLocalizedString(int resId);
    }
}
