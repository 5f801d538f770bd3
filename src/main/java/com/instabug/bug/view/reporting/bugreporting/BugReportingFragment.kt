/*
 * Bug report screen with the bug title and hint; the container activity also shows it for unknown
 * or missing types.
 */
package com.instabug.bug.view.reporting.bugreporting

import com.instabug.bug.R
import com.instabug.bug.view.reporting.ReportTypeFragment

internal class BugReportingFragment : ReportTypeFragment(R.string.ibg_bug_report_bug_title, R.string.ibg_bug_report_bug_hint) {
    companion object {
        @JvmStatic
        fun newInstance(message: String?) = BugReportingFragment().withMessage(message)
    }
}
