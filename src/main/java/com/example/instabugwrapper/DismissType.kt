/*
 * Mirrors the Instabug SDK's dismiss-type enum so callers never handle SDK types, converting each
 * constant one-to-one by name in both directions.
 */
package com.example.instabugwrapper

import com.instabug.library.OnSdkDismissCallback

enum class DismissType {
    SUBMIT, CANCEL, ADD_ATTACHMENT;

    internal fun toNative(): OnSdkDismissCallback.DismissType = when (this) {
        SUBMIT -> OnSdkDismissCallback.DismissType.SUBMIT
        CANCEL -> OnSdkDismissCallback.DismissType.CANCEL
        ADD_ATTACHMENT -> OnSdkDismissCallback.DismissType.ADD_ATTACHMENT
    }
    companion object {
        /**
         * Inverse of toNative; the when has no else branch, so an SDK constant without a match
         * here stops compilation.
         */
        @JvmStatic
        internal fun fromNative(reportType: OnSdkDismissCallback.DismissType): DismissType = when (reportType) {
            OnSdkDismissCallback.DismissType.SUBMIT -> SUBMIT
            OnSdkDismissCallback.DismissType.CANCEL -> CANCEL
            OnSdkDismissCallback.DismissType.ADD_ATTACHMENT -> ADD_ATTACHMENT
        }
    }
}
