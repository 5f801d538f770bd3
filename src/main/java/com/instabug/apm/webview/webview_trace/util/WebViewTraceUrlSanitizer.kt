package com.instabug.apm.webview.webview_trace.util

/**
 * Contract for sanitizing URLs captured from the WebView before they are used in traces.
 */
internal interface WebViewTraceUrlSanitizer {
    operator fun invoke(url: String?): String?
}
