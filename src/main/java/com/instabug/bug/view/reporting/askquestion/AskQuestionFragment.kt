/*
 * Question screen: the base report screen with the question title and hint, plus an optional draft
 * message passed by newInstance.
 */
package com.instabug.bug.view.reporting.askquestion

import com.instabug.bug.R
import com.instabug.bug.view.reporting.ReportTypeFragment

internal class AskQuestionFragment : ReportTypeFragment(R.string.ibg_bug_report_question_title, R.string.ibg_bug_report_question_hint) {
    companion object {
        @JvmStatic
        fun newInstance(message: String?) = AskQuestionFragment().withMessage(message)
    }
}
