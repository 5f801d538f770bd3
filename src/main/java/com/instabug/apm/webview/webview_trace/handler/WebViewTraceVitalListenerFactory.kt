/*
 * Builds a vital listener for one WebView trace id, with every listener it creates sharing the
 * same repository and executor.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class WebViewTraceVitalListenerFactory(
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : ParameterizedFactory<InstabugWebVitalsEventListener, Long> {

    /**
     * The type argument is used as the trace id.
     */
    override fun create(type: Long): WebViewTraceVitalListener {
        return WebViewTraceVitalListener(type, repository, executor)
    }
}
