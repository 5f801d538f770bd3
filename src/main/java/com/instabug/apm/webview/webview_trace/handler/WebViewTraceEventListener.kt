package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.dispatch.WebViewEventListener

/** A WebView event listener bound to one UI trace, told when that trace ends. */
interface WebViewTraceEventListener : WebViewEventListener {
    fun onUiTraceEnded()
}
