package com.instabug.bug.view.reporting

import android.os.Bundle
import com.instabug.bug.R
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.extendedbugreport.ExtendedBugReport
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.userConsent.UserConsentsManager

/** The report screen of the bug, feedback and question types: they differ by their texts only. */
internal abstract class ReportTypeFragment(private val title: Int, private val hint: Int) : BaseReportingFragment() {

    override fun getSendButtonContentDescriptionTitle(): Int = R.string.ibg_bug_send_content_description

    override fun getCloseButtonContentDescription(): Int = R.string.ibg_bug_close_content_description

    override fun createPresenter(): IBaseReportingView.Presenter = ServiceLocator.getReportingPresenter(this)

    override fun provideDefaultHintMessage(): String = getLocalizedString(hint)

    override fun provideDefaultTitle(): String = getLocalizedString(title)

    /** Opens with [message] as the report's first draft. */
    fun withMessage(message: String?) = apply {
        message?.let { arguments = Bundle().apply { putString("bug_message", it) } }
    }
}

/** The presenter of a [ReportTypeFragment]: they differ by their report type only. */
internal abstract class ReportTypePresenter(view: IBaseReportingView.View, userConsentsManager: UserConsentsManager) :
    BaseReportingPresenter(view, userConsentsManager) {

    override fun hasExtendedReport(): Boolean =
        BugSettings.getInstance().extraReportFields.isNotEmpty() ||
            BugSettings.getInstance().extendedBugReportState !== ExtendedBugReport.State.DISABLED

    override fun getMessageHint(): String = view?.get()?.provideDefaultHintMessage() ?: ""

    override fun getTitle(): String = view?.get()?.provideDefaultTitle() ?: ""
}
