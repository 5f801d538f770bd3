/*
 * Forwards each invoke to UiTracesServiceLocator.getWrapperFactory, which gives a nullable factory
 * that builds a UiTraceWrapper from a Long, so callers must handle null.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.library.factory.ParameterizedFactory

internal class UiTraceWrapperFactoryProvider : Provider<ParameterizedFactory<UiTraceWrapper, Long>?> {

    override fun invoke(): ParameterizedFactory<UiTraceWrapper, Long>? {
        return UiTracesServiceLocator.getWrapperFactory()
    }
}
