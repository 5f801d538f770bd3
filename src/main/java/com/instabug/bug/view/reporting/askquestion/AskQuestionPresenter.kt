package com.instabug.bug.view.reporting.askquestion

import com.instabug.bug.extendedbugreport.ExtendedBugReport
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.userConsent.UserConsentsManager
import com.instabug.bug.view.reporting.BaseReportingPresenter
import com.instabug.bug.view.reporting.IBaseReportingView

internal class AskQuestionPresenter(
    view: IBaseReportingView.View,
    userConsentsManager: UserConsentsManager,
) : BaseReportingPresenter(view, userConsentsManager) {

    override fun getReportType(): String = "ask a question"

    override fun hasExtendedReport(): Boolean =
        BugSettings.getInstance().extraReportFields.isNotEmpty() ||
            BugSettings.getInstance().extendedBugReportState !== ExtendedBugReport.State.DISABLED

    override fun getMessageHint(): String = view?.get()?.provideDefaultHintMessage() ?: ""

    override fun getTitle(): String = view?.get()?.provideDefaultTitle() ?: ""
}
