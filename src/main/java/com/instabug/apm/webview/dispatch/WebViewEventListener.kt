/*
 * Declares the callbacks WebViewEventDispatcher invokes, one per dispatched event. Each receives
 * the caller's id, the event's own arguments and the EventTimeMetricCapture taken when the event
 * was raised. Implementations run on the dispatcher's executor while its listener set is locked,
 * so a slow callback delays the other listeners and any registration change.
 */
package com.instabug.apm.webview.dispatch

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.model.EventTimeMetricCapture

interface WebViewEventListener {
    fun onLoadData(id: Long, webView: WebView, timeCapture: EventTimeMetricCapture)

    fun onLoadDataWithBaseUrl(id: Long, webView: WebView, timeCapture: EventTimeMetricCapture)

    fun onLoadUrl(id: Long, webView: WebView, url: String?, timeCapture: EventTimeMetricCapture)

    /**
     * Receives the loadUrl event that carries headers, while the four-argument overload receives
     * the one without headers, so an implementer that needs both must handle both.
     */
    fun onLoadUrl(id: Long, webView: WebView, url: String?, headers: Map<String, String>?, timeCapture: EventTimeMetricCapture)

    fun onPageFinished(id: Long, view: WebView?, url: String?, timeCapture: EventTimeMetricCapture)

    fun onPageStarted(id: Long, view: WebView?, url: String?, favicon: Bitmap?, timeCapture: EventTimeMetricCapture)

    fun onPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?, timeCapture: EventTimeMetricCapture)

    fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: EventTimeMetricCapture
    )

    fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: EventTimeMetricCapture
    )

    /**
     * The override value is whatever the caller handed to the dispatcher when URL-loading handling
     * ended.
     */
    fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
        timeCapture: EventTimeMetricCapture
    )

    fun shouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        timeCapture: EventTimeMetricCapture
    )
}
