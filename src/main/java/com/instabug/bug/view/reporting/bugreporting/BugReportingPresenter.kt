/*
 * Presenter for bug reports, tagging them "bug", which the container activity already routes to
 * its default screen.
 */
package com.instabug.bug.view.reporting.bugreporting

import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.IBaseReportingView
import com.instabug.bug.view.reporting.ReportTypePresenter

internal class BugReportingPresenter(view: IBaseReportingView.View, userConsentsManager: UserConsentsManager) :
    ReportTypePresenter(view, userConsentsManager) {
    override fun getReportType(): String = "bug"
}
