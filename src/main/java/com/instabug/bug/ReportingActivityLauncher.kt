package com.instabug.bug

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.instabug.bug.view.reporting.ReportingContainerActivity

/** Intents that open the report screen. */
object ReportingActivityLauncher {
    const val EXTRA_TYPE = "ibg_report_type"
    const val EXTRA_MESSAGE = "ibg_report_message"
    const val EXTRA_HANGING = "ibg_report_hanging"
    const val EXTRA_SCREENSHOT = "ibg_report_screenshot"

    /** A new report of that type key ("bug", "feedback", "ask a question"), with an optional message and screenshot. */
    @JvmStatic
    @JvmOverloads
    fun newIntent(context: Context, type: String, message: String? = null, screenshot: Uri? = null): Intent =
        Intent(context, ReportingContainerActivity::class.java)
            .putExtra(EXTRA_TYPE, type)
            .putExtra(EXTRA_MESSAGE, message)
            .putExtra(EXTRA_SCREENSHOT, screenshot)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Back to the live report, as the reporter left it (e.g. to record the screen). */
    @JvmStatic
    fun newHangingBugIntent(context: Context): Intent =
        Intent(context, ReportingContainerActivity::class.java)
            .putExtra(EXTRA_HANGING, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
