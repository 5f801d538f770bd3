/*
 * Shows a report-or-dismiss dialog as an activity of its own, started through the intent that
 * getIntent builds. On a fresh creation it stamps the proactive reporting config's last modal time
 * with the current time. Tapping report puts a new frustrating-experience bug, carrying the id
 * from the intent, into the live bug manager and opens the hanging-bug reporting screen. Every way
 * the dialog closes finishes this activity.
 */
package com.instabug.bug.proactivereporting.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.instabug.bug.LiveBugManager
import com.instabug.bug.R
import com.instabug.bug.ReportingActivityLauncher
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.library.util.TimeUtils

/**
 * Asks the user, after a frustrating experience was detected, whether to report it. Showing it
 * starts the gap until the next one; accepting opens the report of the experience.
 */
class ProactiveReportingDialogActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start sets the time, so a recreation with saved state does not move it
        // forward.
        if (savedInstanceState == null) ServiceLocator.getProactiveReportingConfigProvider().lastModalTime = TimeUtils.currentTimeMillis()
        AlertDialog.Builder(this)
            .setTitle(R.string.ibg_proactive_reporting_title)
            .setMessage(R.string.ibg_proactive_reporting_message)
            .setPositiveButton(R.string.ibg_proactive_reporting_report) { _, _ -> startReport() }
            .setNegativeButton(R.string.ibg_proactive_reporting_dismiss, null)
            .setOnDismissListener { finish() }
            .show()
    }

    private fun startReport() {
        LiveBugManager.getInstance().bug = Bug().apply {
            type = "Frustrating experience"
            // Reads 0 when the intent lacks the extra.
            frustratingExperienceInternalId = intent.getLongExtra(EXTRA_INTERNAL_ID, 0)
        }
        // The bug is set before the reporting screen opens, so its presenter finds a type already
        // set and keeps it.
        startActivity(ReportingActivityLauncher.newHangingBugIntent(this))
    }

    companion object {
        private const val EXTRA_TYPE = "frustrating_experience_type"
        private const val EXTRA_INTERNAL_ID = "frustrating_experience_internal_id"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
         */
        @JvmStatic
        fun getIntent(context: Context, type: String, internalId: Long): Intent =
            Intent(context, ProactiveReportingDialogActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_INTERNAL_ID, internalId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
