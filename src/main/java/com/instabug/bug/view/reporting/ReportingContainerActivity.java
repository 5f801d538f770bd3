/*
 * Hosts one report screen, picked from the launch intent and the live bug, in a bare frame
 * container. On first creation it drops the live bug unless the launch is hanging, seeds a new bug
 * from a passed screenshot, resolves the type and adds the matching screen. On recreation it
 * leaves the screen to the fragment manager.
 */
package com.instabug.bug.view.reporting;

import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.instabug.bug.BugsCoreEventsHandler;
import com.instabug.bug.LiveBugManager;
import com.instabug.bug.R;
import com.instabug.bug.ReportingActivityLauncher;
import com.instabug.bug.model.Bug;
import com.instabug.bug.utils.BugReportingThemeResolver;
import com.instabug.bug.view.reporting.askquestion.AskQuestionFragment;
import com.instabug.bug.view.reporting.bugreporting.BugReportingFragment;
import com.instabug.bug.view.reporting.feedback.FeedbackFragment;
import com.instabug.bug.view.reporting.frustratingexperience.FrustratingExperienceFragment;
import com.instabug.library._InstabugActivity;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.Attachment;

/** Holds the report screen of the live report's type; when it finishes, the reporting flow ends. */
public class ReportingContainerActivity extends AppCompatActivity implements _InstabugActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views and fragments restored during it use
        // the theme.
        setTheme(BugReportingThemeResolver.resolveTheme(InstabugCore.getTheme()));
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.ibg_bug_fragment_container);
        setContentView(container);
        // On recreation the fragment manager re-adds the saved screen; going on would stack a
        // second fragment and clear the live bug.
        if (savedInstanceState != null) return;
        boolean hanging = getIntent().getBooleanExtra(ReportingActivityLauncher.EXTRA_HANGING, false);
        if (!hanging) LiveBugManager.getInstance().removeBug();
        String type = getIntent().getStringExtra(ReportingActivityLauncher.EXTRA_TYPE);
        Uri screenshot = getIntent().getParcelableExtra(ReportingActivityLauncher.EXTRA_SCREENSHOT);
        // A hanging launch keeps its existing bug, so any passed screenshot is ignored; a fresh
        // launch without a screenshot creates no bug here.
        if (!hanging && screenshot != null) {
            Bug bug = new Bug();
            bug.setType(type);
            bug.addAttachment(screenshot, Attachment.Type.MAIN_SCREENSHOT);
            LiveBugManager.getInstance().setBug(bug);
        }
        Bug liveBug = LiveBugManager.getInstance().getBug();
        // The intent's type comes first, so a hanging launch with no type reopens the screen of
        // the live bug's type.
        if (type == null && liveBug != null) type = liveBug.getType();
        String message = getIntent().getStringExtra(ReportingActivityLauncher.EXTRA_MESSAGE);
        Fragment fragment;
        if ("feedback".equals(type)) {
            fragment = FeedbackFragment.newInstance(message);
        } else if ("ask a question".equals(type)) {
            fragment = AskQuestionFragment.newInstance(message);
        } else if ("Frustrating experience".equals(type)) {
            fragment = FrustratingExperienceFragment.newInstance(message);
        } else {
            fragment = BugReportingFragment.newInstance(message);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.ibg_bug_fragment_container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false during a configuration change, so the end of the flow is signalled
        // only when the activity is really leaving.
        if (isFinishing()) BugsCoreEventsHandler.handleSDKDismissing();
    }
}
