package com.instabug.apm.webview.webview_trace.handler

import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

class WebViewTraceVitalListenerFactory(
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : ParameterizedFactory<Long, WebViewTraceVitalListener> {

    override fun create(type: Long): WebViewTraceVitalListener {
        return WebViewTraceVitalListener(type, repository, executor)
    }
}
