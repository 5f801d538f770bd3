/*
 * Feedback screen with the feedback title and hint; newInstance passes an optional draft message
 * through withMessage.
 */
package com.instabug.bug.view.reporting.feedback

import com.instabug.bug.R
import com.instabug.bug.view.reporting.ReportTypeFragment

internal class FeedbackFragment : ReportTypeFragment(R.string.ibg_bug_report_feedback_title, R.string.ibg_bug_report_feedback_hint) {
    companion object {
        @JvmStatic
        fun newInstance(message: String?) = FeedbackFragment().withMessage(message)
    }
}
