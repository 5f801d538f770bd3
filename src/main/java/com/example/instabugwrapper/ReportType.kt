/*
 * Mirrors the SDK's five report kinds so wrapper callbacks such as IOnDismissCallBack expose no
 * SDK types; toNative and fromNative convert constants one-to-one by name.
 */
package com.example.instabugwrapper

import com.instabug.library.OnSdkDismissCallback

enum class ReportType {
    BUG, FEEDBACK, QUESTION, OTHER, FRUSTRATING_EXPERIENCE;

    internal fun toNative(): OnSdkDismissCallback.ReportType = when (this) {
        BUG -> OnSdkDismissCallback.ReportType.BUG
        FEEDBACK -> OnSdkDismissCallback.ReportType.FEEDBACK
        QUESTION -> OnSdkDismissCallback.ReportType.QUESTION
        OTHER -> OnSdkDismissCallback.ReportType.OTHER
        FRUSTRATING_EXPERIENCE -> OnSdkDismissCallback.ReportType.FRUSTRATING_EXPERIENCE
    }

    companion object {
        /**
         * Reverse of toNative, so fromNative(x.toNative()) equals x for every constant; the when
         * has no else branch, so an unmapped SDK constant fails compilation.
         */
        @JvmStatic
        internal fun fromNative(reportType: OnSdkDismissCallback.ReportType): ReportType = when (reportType) {
            OnSdkDismissCallback.ReportType.BUG -> BUG
            OnSdkDismissCallback.ReportType.FEEDBACK -> FEEDBACK
            OnSdkDismissCallback.ReportType.QUESTION -> QUESTION
            OnSdkDismissCallback.ReportType.OTHER -> OTHER
            OnSdkDismissCallback.ReportType.FRUSTRATING_EXPERIENCE -> FRUSTRATING_EXPERIENCE
        }
    }
}
