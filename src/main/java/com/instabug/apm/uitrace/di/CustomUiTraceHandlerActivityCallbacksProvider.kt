/*
 * Each invoke returns the custom UI-trace handler's activity callbacks straight from
 * ServiceLocator, so callers see them only as APMUiTraceActivityCallbacks.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks

internal class CustomUiTraceHandlerActivityCallbacksProvider : Provider<APMUiTraceActivityCallbacks> {

    override fun invoke(): APMUiTraceActivityCallbacks {
        return ServiceLocator.getCustomUiTraceHandlerActivityCallbacks()
    }
}
