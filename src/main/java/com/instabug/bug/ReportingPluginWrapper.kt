package com.instabug.bug

import com.instabug.library.OnSdkDismissCallback

/** Maps the reporting flow's values to what the app's callbacks are given. */
object ReportingPluginWrapper {
    const val DISMISS_TYPE_SUBMIT = 0
    const val DISMISS_TYPE_CANCEL = 1
    const val DISMISS_TYPE_ADD_ATTACHMENT = 2

    @JvmStatic
    fun getDismissType(dismissType: Int?): OnSdkDismissCallback.DismissType = when (dismissType) {
        DISMISS_TYPE_SUBMIT -> OnSdkDismissCallback.DismissType.SUBMIT
        DISMISS_TYPE_ADD_ATTACHMENT -> OnSdkDismissCallback.DismissType.ADD_ATTACHMENT
        else -> OnSdkDismissCallback.DismissType.CANCEL
    }

    /** By the report's type key: "bug", "feedback", "ask a question" or "Frustrating experience". */
    @JvmStatic
    fun getReportType(bugType: String?): OnSdkDismissCallback.ReportType = when (bugType) {
        "bug" -> OnSdkDismissCallback.ReportType.BUG
        "feedback" -> OnSdkDismissCallback.ReportType.FEEDBACK
        "ask a question" -> OnSdkDismissCallback.ReportType.QUESTION
        "Frustrating experience" -> OnSdkDismissCallback.ReportType.FRUSTRATING_EXPERIENCE
        else -> OnSdkDismissCallback.ReportType.OTHER
    }
}
