/*
 * Holds together the objects that belong to a single UI trace: its cache model, an optional web
 * view listener, its power management callback and its UI hang handler.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.util.powermanagement.PowerManagementCallback
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener

internal class UiTraceWrapper constructor(
        val cacheModel: UiTraceCacheModel,
        val webViewTraceListener: WebViewTraceEventListener?,
        val powerManagementCallback: PowerManagementCallback,
        val uiHangsHandler: UiHangHandler
)
