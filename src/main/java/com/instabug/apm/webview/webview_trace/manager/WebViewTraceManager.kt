package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener

interface WebViewTraceManager {

    fun registerWebViewEventListener(listener: WebViewTraceEventListener)

    fun unregisterWebViewEventListener(listener: WebViewTraceEventListener)

    /**
     * Called to enable or disable WebView traces
     *
     * @param isEnabled true value to enable WebView traces and false to disable.
     */
    fun setSDKEnabled(isEnabled: Boolean)

    /**
     * Called when there's a change in the SDK state.
     */
    fun onStateChanged()
}
