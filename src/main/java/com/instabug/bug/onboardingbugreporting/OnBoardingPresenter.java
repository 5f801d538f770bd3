/*
 * Builds the onboarding pages that explain how to report a bug and hands them to the view. start
 * chooses one of two modes. Live mode shows one page, closes it after five seconds and allows
 * closing it by a tap. Beta mode shows three pages: welcome, how to report and finish. The
 * how-to-report page reads the invocation events currently registered, reduces them to one by a
 * fixed priority, and uses that event to choose both its picture and its text. Each picture has a
 * light and a dark drawable chosen from the current color theme, and each text passes a
 * placeholder key together with a localized string. Every view call goes through the view captured
 * in the constructor and is skipped when that view was null.
 */
package com.instabug.bug.onboardingbugreporting;

import android.os.Handler;

import com.instabug.bug.invocation.InvocationManager;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.R;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.util.PlaceHolderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OnBoardingPresenter extends BasePresenter<OnBoardingActivityContract.View> {

    /**
     * Taken once from the base presenter's view reference at construction, so every null check
     * below tests this captured value, not the current view.
     */
    private final OnBoardingActivityContract.View viewInstance;

    public OnBoardingPresenter(OnBoardingActivityContract.View view) {
        super(view);
        viewInstance = this.view.get();
    }

    private void enableClickToClose() {
        if (viewInstance != null) {
            viewInstance.enableClickToClose();
        }
    }

    /**
     * The page order is fixed: welcome, how to report, then finish.
     */
    private List<OnboardingPagerFragment> getBetaFragments() {
        List<OnboardingPagerFragment> fragments = new ArrayList<>();
        fragments.add(getWelcomeFragment());
        fragments.add(getBetaInvocationFragment());
        fragments.add(getFinishingStepFragment());
        return fragments;
    }

    /**
     * The drawable is chosen even when there is no view; title and message then stay null, and the
     * fragment is still built.
     */
    private OnboardingPagerFragment getBetaInvocationFragment() {
        int drawable = getInvocationDrawable(getHighestPriorityInvocationEvent(getCurrentInvocationEvents()));
        String title = null;
        String message = null;
        if (viewInstance != null) {

            title = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_TITLE,
                    viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_title)
            );

            // The event is worked out again here. An event with no case below leaves message null,
            // while the drawable falls back to the default shake picture.
            switch (getHighestPriorityInvocationEvent(getCurrentInvocationEvents())) {

                case FLOATING_BUTTON:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_floating)
                    );
                    break;

                case SCREENSHOT:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_screenshot)
                    );
                    break;

                case TWO_FINGER_SWIPE_LEFT:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_swipe)
                    );
                    break;

                case SHAKE:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_shake)
                    );
                    break;
            }
        }
        return OnboardingPagerFragment.newInstance(drawable, title, message);
    }

    private OnboardingPagerFragment getFinishingStepFragment() {
        String title = null;
        String message = null;
        if (viewInstance != null) {
            title = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_FINISH_STEP_TITLE,
                    viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_finishing_step_title)
            );
            message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_FINISH_STEP_CONTENT,
                    viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_finishing_step_content)
            );
        }
        // The finish page's picture depends only on the theme, not on the invocation event.
        return OnboardingPagerFragment.newInstance(InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_stay_updated
                : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_stay_updated_dark,
        title,
        message);
    }

    /**
     * Each branch picks the light drawable only when the theme equals the light theme, so any
     * other theme gets the dark one; unlisted events get the shake pictures.
     */
    private int getInvocationDrawable(InstabugInvocationEvent invocationEvent) {
        switch (invocationEvent) {

            case SHAKE:
                return InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                        ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_shake
                        : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_shake_dark;

            case SCREENSHOT:
                return InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                        ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_screenshot
                        : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_screenshot_dark;

            case FLOATING_BUTTON:
                return InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                        ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_floating_btn
                        : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_floating_btn_dark;

            case TWO_FINGER_SWIPE_LEFT:
                return InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                        ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_swipe
                        : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_swipe_dark;

            default:
                return InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                        ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_shake
                        : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_shake_dark;
        }
    }

    /**
     * Live mode shows a single page.
     */
    private List<OnboardingPagerFragment> getLiveFragment() {
        List<OnboardingPagerFragment> fragments = new ArrayList<>();
        fragments.add(getLiveInvocationFragment());
        return fragments;
    }

    /**
     * The event and picture are chosen as in the beta step, but the text uses the live placeholder
     * keys with the beta content strings, and the fragment is created with an extra true argument.
     */
    private OnboardingPagerFragment getLiveInvocationFragment() {
        int drawable = getInvocationDrawable(getHighestPriorityInvocationEvent(getCurrentInvocationEvents()));
        String title = null;
        String message = null;
        if (viewInstance != null) {

            title = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.LIVE_WELCOME_MESSAGE_TITLE,
                    viewInstance.getLocalizedString(R.string.ib_str_live_welcome_message_title)
            );

            switch (getHighestPriorityInvocationEvent(getCurrentInvocationEvents())) {

                case FLOATING_BUTTON:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.LIVE_WELCOME_MESSAGE_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_floating)
                    );
                    break;

                case SCREENSHOT:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.LIVE_WELCOME_MESSAGE_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_screenshot)
                    );
                    break;

                case TWO_FINGER_SWIPE_LEFT:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.LIVE_WELCOME_MESSAGE_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_swipe)
                    );
                    break;

                case SHAKE:
                    message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.LIVE_WELCOME_MESSAGE_CONTENT,
                            viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_how_to_report_step_content_shake)
                    );
                    break;
            }
        }
        return OnboardingPagerFragment.newInstance(drawable, title, message, true);
    }

    private OnboardingPagerFragment getWelcomeFragment() {
        String title = null;
        String message = null;
        if (viewInstance != null) {
            title = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_WELCOME_STEP_TITLE,
                    viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_step_title));
            message = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.BETA_WELCOME_MESSAGE_WELCOME_STEP_CONTENT,
                    viewInstance.getLocalizedString(R.string.ib_str_beta_welcome_step_content));
        }
        return OnboardingPagerFragment.newInstance(InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight
                ? com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_welcome
                : com.instabug.bug.R.drawable.ibg_bg_ic_onboarding_welcome_dark,
                title,
                message);
    }

    private void handlePowerByInstabugFooter() {
        if (viewInstance != null) {
            viewInstance.handlePowerByInstabugFooter();
        }
    }

    /**
     * Returns an empty list when no events are registered, which makes the priority check below
     * fall back to FLOATING_BUTTON; otherwise it returns a fixed-size list view of the array.
     */
    List<InstabugInvocationEvent> getCurrentInvocationEvents() {
        return InvocationManager.getInstance().getCurrentInstabugInvocationEvents() != null
                ? Arrays.asList(InvocationManager.getInstance().getCurrentInstabugInvocationEvents())
                : new ArrayList<>();
    }

    /**
     * A lone event wins whatever it is. Otherwise the order is SHAKE, then SCREENSHOT, then
     * TWO_FINGER_SWIPE_LEFT, with FLOATING_BUTTON as the fallback, including for an empty list.
     * For example, [FLOATING_BUTTON, SCREENSHOT] gives SCREENSHOT, and [TWO_FINGER_SWIPE_LEFT]
     * gives TWO_FINGER_SWIPE_LEFT.
     */
    InstabugInvocationEvent getHighestPriorityInvocationEvent(List<InstabugInvocationEvent> applicableInvocationEvents) {
        if (applicableInvocationEvents.size() == 1) {
            return applicableInvocationEvents.get(0);
        } else if (applicableInvocationEvents.contains(InstabugInvocationEvent.SHAKE)) {
            return InstabugInvocationEvent.SHAKE;
        } else if (applicableInvocationEvents.contains(InstabugInvocationEvent.SCREENSHOT)) {
            return InstabugInvocationEvent.SCREENSHOT;
        } else if (applicableInvocationEvents.contains(InstabugInvocationEvent.TWO_FINGER_SWIPE_LEFT)) {
            return InstabugInvocationEvent.TWO_FINGER_SWIPE_LEFT;
        } else {
            return InstabugInvocationEvent.FLOATING_BUTTON;
        }
    }

    /**
     * The footer is handled for every value, but any value other than 0 or 1 loads no pages; only
     * live mode enables click to close.
     */
    public void start(int pluginStartSource) {
        handlePowerByInstabugFooter();
        // 0 starts the live onboarding, 1 the beta one
        switch (pluginStartSource) {
            case 0:
                startWithLiveVersion();
                enableClickToClose();
                break;
            case 1:
                startWithBetaVersion();
                break;
        }
    }

    /**
     * The pages are built even when there is no view, and are then discarded.
     */
    public void startWithBetaVersion() {
        List<OnboardingPagerFragment> fragmentList = this.getBetaFragments();
        if (viewInstance != null) {
            viewInstance.loadViewPager(fragmentList);
        }
    }

    public void startWithLiveVersion() {
        List<OnboardingPagerFragment> fragmentList = this.getLiveFragment();
        if (viewInstance != null) {
            viewInstance.loadViewPager(fragmentList);
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the main thread; the view is dismissed 5000 ms after
            // the pager loads.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (viewInstance != null)
                        viewInstance.dismiss();
                }
            }, 5000);
        }
    }
}
