/*
 * Presenter for feedback reports; its "feedback" type is the string ReportingContainerActivity
 * matches to show FeedbackFragment.
 */
package com.instabug.bug.view.reporting.feedback

import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.IBaseReportingView
import com.instabug.bug.view.reporting.ReportTypePresenter

internal class FeedbackPresenter(view: IBaseReportingView.View, userConsentsManager: UserConsentsManager) :
    ReportTypePresenter(view, userConsentsManager) {
    override fun getReportType(): String = "feedback"
}
