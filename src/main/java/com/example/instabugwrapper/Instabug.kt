/*
 * Exposes a static wrapper API that hands each call to the SDK, turning the wrapper's callback
 * interfaces and enums into the SDK's types on the way.
 */
package com.example.instabugwrapper

import android.app.Application
import com.instabug.bug.BugReporting
import com.instabug.library.OnInvokeCallback
import com.instabug.library.OnSdkDismissCallback
import com.instabug.library.settings.SettingsManager

/** The wrapper's entry: each call hands on to the SDK. */
class Instabug {
    companion object {
        @JvmStatic
        fun start(application: Application, token: String) =
            com.instabug.library.Instabug.Builder(application, token).build()

        /**
         * Each native dismiss type and report type goes through fromNative before reaching the
         * wrapper callback.
         */
        @JvmStatic
        fun setOnDismissCallback(callback: IOnDismissCallBack) = BugReporting.setOnDismissCallback(
            OnSdkDismissCallback { dismissType, reportType ->
                callback.onDismiss(DismissType.fromNative(dismissType), ReportType.fromNative(reportType))
            }
        )

        @JvmStatic
        fun setOnInvokeCallback(callback: IOnInvokeCallback) {
            // Replaces any earlier invoke callback; the wrapper callback is called with no
            // arguments.
            BugReporting.onInvokeCallback = OnInvokeCallback { callback.onInvoke() }
        }

        /**
         * The wrapper theme is mapped with toNative before the settings store it.
         */
        @JvmStatic
        fun setColorTheme(theme: InstabugColorTheme) = SettingsManager.getInstance().setTheme(theme.toNative())

        @JvmStatic
        fun setFloatingButtonEdge(edge: InstabugFloatingButtonEdge) {
            BugReporting.floatingButtonEdge = edge.toNative()
        }
    }
}
