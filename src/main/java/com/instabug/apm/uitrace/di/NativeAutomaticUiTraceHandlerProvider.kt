/*
 * Each invoke returns UiTracesServiceLocator's native automatic UI-trace handler, and callers see
 * it only through the APMUiTraceActivityCallbacks interface.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks

internal class NativeAutomaticUiTraceHandlerProvider : Provider<APMUiTraceActivityCallbacks> {

    override fun invoke(): APMUiTraceActivityCallbacks {
        return UiTracesServiceLocator.createNativeAutomaticUiTraceHandler()
    }
}
