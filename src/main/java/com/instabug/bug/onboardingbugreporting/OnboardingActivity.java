/*
 * Shows the welcome message pages one at a time in a fragment container. A next button moves on
 * and closes the screen after the last page. onCreate themes the screen, records that the welcome
 * was shown, restores the page index and starts OnBoardingPresenter with the welcome state from
 * the intent. The pages then arrive through loadViewPager.
 */
package com.instabug.bug.onboardingbugreporting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.instabug.bug.R;
import com.instabug.bug.settings.PersistableSettings;
import com.instabug.bug.utils.BugReportingThemeResolver;
import com.instabug.library._InstabugActivity;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

/** The welcome message: its pages one after another; the live one closes on a tap. */
public class OnboardingActivity extends AppCompatActivity implements OnBoardingActivityContract.View, _InstabugActivity {

    private static final String EXTRA_WELCOME_STATE = "welcome_state";

    private List<OnboardingPagerFragment> pages = new ArrayList<>();
    private int page;
    private Button nextButton;

    public static Intent getIntent(Context context, int welcomeMessageState) {
        return new Intent(context, OnboardingActivity.class).putExtra(EXTRA_WELCOME_STATE, welcomeMessageState);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the activity builds its views.
        setTheme(BugReportingThemeResolver.resolveTheme(InstabugCore.getTheme()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibg_bug_lyt_onboarding);
        nextButton = findViewById(R.id.ibg_bug_onboarding_btn_next);
        // Going past the last page with page + 1 closes the screen instead.
        nextButton.setOnClickListener(v -> showPage(page + 1));
        // shown once: it does not come again on its own
        SettingsManager.getInstance().setShouldAutoShowOnboarding(false);
        // PersistableSettings may be null, so it is checked before use.
        if (PersistableSettings.getInstance() != null) PersistableSettings.getInstance().setWelcomeMessageShown();
        // After recreation the saved page is restored before the pages load, so loadViewPager can
        // show it.
        if (savedInstanceState != null) page = savedInstanceState.getInt("page");
        // A missing state extra means 0.
        new OnBoardingPresenter(this).start(getIntent().getIntExtra(EXTRA_WELCOME_STATE, 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity returns to the same page.
        outState.putInt("page", page);
    }

    private void showPage(int index) {
        // For example with 3 pages, index 3 (next on the last page) dismisses.
        if (index >= pages.size()) {
            dismiss();
            return;
        }
        page = index;
        // Each page replaces the previous fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.ibg_bug_onboarding_pages, pages.get(index)).commit();
        // The last page's button reads done, and the others read next.
        nextButton.setText(index == pages.size() - 1 ? R.string.ibg_bug_onboarding_done : R.string.ibg_bug_onboarding_next);
    }

    @Override
    public void enableClickToClose() {
        findViewById(R.id.ibg_bug_onboarding_root).setOnClickListener(v -> dismiss());
    }

    @Override
    public void handlePowerByInstabugFooter() {
        InstabugCore.handlePbiFooter(findViewById(R.id.ibg_bug_onboarding_root));
    }

    @Override
    public void loadViewPager(List<OnboardingPagerFragment> fragments) {
        pages = fragments;
        // A live first page hides the next button.
        if (!fragments.isEmpty() && fragments.get(0).isLive()) nextButton.setVisibility(View.GONE);
        // Clamps the restored page to the new list, so page 4 with 3 pages shows page 2; an empty
        // list gives 0, which then dismisses.
        showPage(Math.min(page, Math.max(fragments.size() - 1, 0)));
    }

    @Override
    public void dismiss() {
        // Keeps a second close, such as a tap during finishing, from calling finish again.
        if (!isFinishing()) finish();
    }

    @Override
    public String getLocalizedString(int resId) {
        return LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(this), resId, this);
    }

    @Override
    public AppCompatActivity getViewContext() {
        return this;
    }
}
