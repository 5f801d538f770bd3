/*
 * Contract for persisting WebView trace models under a UI trace and clearing all of them.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

internal interface WebViewTraceHandler {
    fun save(model: WebViewCacheModel, uiTraceId: Long)
    fun clearAll()
}
