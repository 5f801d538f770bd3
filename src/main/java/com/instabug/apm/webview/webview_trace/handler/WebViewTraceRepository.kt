/*
 * Per-trace event sink and queries behind the event listener. Ids are WebView trace ids, except
 * for onUiTraceEnded.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent

internal interface WebViewTraceRepository {
    fun handleEvent(webViewTraceId: Long, event: WebViewEvent)

    fun isWebViewSizeResolved(webViewTraceId: Long): Boolean

    fun onUiTraceEnded(traceId: Long)

    fun shouldCollectVitals(webViewTraceId: Long): Boolean
}
