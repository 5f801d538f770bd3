/*
 * Each invoke asks UiTracesServiceLocator to create the CP automatic UI-trace handler, and this
 * provider caches nothing between calls.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.handler.CPAutomaticUiTracesHandlerImpl

internal class CPAutomaticUiTraceHandlerProvider : Provider<CPAutomaticUiTracesHandlerImpl> {

    override fun invoke(): CPAutomaticUiTracesHandlerImpl {
        return UiTracesServiceLocator.createCPAutomaticUiTraceHandler()
    }
}
