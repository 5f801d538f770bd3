/*
 * Storage contract for web view trace records keyed by UI trace id, with trimming per session or
 * across all rows.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

internal interface APMWebViewTraceCacheHandler {

    fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long

    fun retrieve(uiTraceId: Long): List<WebViewCacheModel>?

    fun clearAll()

    fun trim(sessionId: String, limit: Int): Int

    fun trimAll(limit: Int): Int

    fun getSessionIdForUiTrace(uiTraceId: Long): String?
}
