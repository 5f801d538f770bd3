/*
 * Forwards each invoke to UiTracesServiceLocator.getHandler, whose result is nullable, so callers
 * must handle a missing handler.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.handler.UiTraceHandler

internal class UiTraceHandlerProvider : Provider<UiTraceHandler?> {

    override fun invoke(): UiTraceHandler? {
        return UiTracesServiceLocator.getHandler()
    }
}
