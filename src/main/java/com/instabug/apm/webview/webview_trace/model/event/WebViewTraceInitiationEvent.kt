package com.instabug.apm.webview.webview_trace.model.event

/** An event that may open a new WebView trace within the UI trace [traceId]. */
internal interface WebViewTraceInitiationEvent {
    val traceId: Long
    val shouldInitiateNewTrace: Boolean
}
