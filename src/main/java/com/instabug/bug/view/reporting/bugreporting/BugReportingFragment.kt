package com.instabug.bug.view.reporting.bugreporting

import android.os.Bundle
import com.instabug.bug.R
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.view.reporting.BaseReportingFragment
import com.instabug.bug.view.reporting.IBaseReportingView

internal class BugReportingFragment : BaseReportingFragment() {

    override fun getSendButtonContentDescriptionTitle(): Int = R.string.ibg_bug_send_content_description

    override fun getCloseButtonContentDescription(): Int = R.string.ibg_bug_close_content_description

    override fun createPresenter(): IBaseReportingView.Presenter = ServiceLocator.getReportingPresenter(this)

    override fun provideDefaultHintMessage(): String = getLocalizedString(R.string.ibg_bug_report_bug_hint)

    override fun provideDefaultTitle(): String = getLocalizedString(R.string.ibg_bug_report_bug_title)

    companion object {
        @JvmStatic
        fun newInstance(message: String?) = BugReportingFragment().apply {
            message?.let { arguments = Bundle().apply { putString("bug_message", it) } }
        }
    }
}
