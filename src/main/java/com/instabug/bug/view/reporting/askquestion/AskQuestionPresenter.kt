/*
 * Presenter for question reports; its type string is the one ReportingContainerActivity matches to
 * show AskQuestionFragment.
 */
package com.instabug.bug.view.reporting.askquestion

import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.IBaseReportingView
import com.instabug.bug.view.reporting.ReportTypePresenter

internal class AskQuestionPresenter(view: IBaseReportingView.View, userConsentsManager: UserConsentsManager) :
    ReportTypePresenter(view, userConsentsManager) {
    override fun getReportType(): String = "ask a question"
}
