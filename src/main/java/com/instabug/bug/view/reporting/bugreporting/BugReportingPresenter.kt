package com.instabug.bug.view.reporting.bugreporting

import com.instabug.bug.extendedbugreport.ExtendedBugReport
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.BaseReportingPresenter
import com.instabug.bug.view.reporting.IBaseReportingView

internal class BugReportingPresenter(
    view: IBaseReportingView.View,
    userConsentsManager: UserConsentsManager,
) : BaseReportingPresenter(view, userConsentsManager) {

    override fun getReportType(): String = "bug"

    override fun hasExtendedReport(): Boolean =
        BugSettings.getInstance().extraReportFields.isNotEmpty() ||
            BugSettings.getInstance().extendedBugReportState !== ExtendedBugReport.State.DISABLED

    override fun getMessageHint(): String = view?.get()?.provideDefaultHintMessage() ?: ""

    override fun getTitle(): String = view?.get()?.provideDefaultTitle() ?: ""
}
