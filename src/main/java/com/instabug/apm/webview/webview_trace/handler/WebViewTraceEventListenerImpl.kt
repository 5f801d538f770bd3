/*
 * Turns WebView load and client callbacks into WebViewEvent objects and hands each one to a
 * WebViewTraceRepository, keyed by the per-WebView trace id. loadUrl calls sanitize the url before
 * the event is built, then attach the JS vitals bridge on the main thread. Most page callbacks
 * also try to record the view's size once, as soon as it is laid out. onPageFinished registers a
 * vitals listener only if the repository approves and the last recorded attach result is true, so
 * a page that finishes before any loadUrl attach has completed gets none. Ending the UI trace runs
 * on webViewExecutor, and every other callback dispatches on the caller's thread.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.webview.vital.InstabugWebViewVitalJSInterface
import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadDataEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadDataWithUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewOverrideUrlEndEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewPostUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewSizeReadyEvent
import com.instabug.apm.webview.webview_trace.util.WebViewSizeEventResolver
import com.instabug.apm.webview.webview_trace.util.WebViewTraceUrlSanitizer
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

/**
 * Each instance is bound to one UI trace: uiTraceId is stamped into every load event and passed to
 * onUiTraceEnded, while the id argument of each callback selects the WebView trace inside the
 * repository.
 */
internal class WebViewTraceEventListenerImpl(
    private val uiTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val sizeEventResolver: WebViewSizeEventResolver,
    private val javaScriptInterface: InstabugWebViewVitalJSInterface,
    private val vitalsListenerFactory: ParameterizedFactory<InstabugWebVitalsEventListener, Long>,
    private val webViewExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val urlSanitizer: WebViewTraceUrlSanitizer,
) : WebViewTraceEventListener {

    /**
     * Result of the last [InstabugWebViewVitalJSInterface.attach] call, written on the
     * main thread by [attachJavaScriptInterface].
     *
     * Vitals listeners are only registered by [checkAndRegisterVitalsListener] while
     * this is `true`.
     */
    private var javaScriptInterfaceAttached: Boolean = false

    /**
     * The attach result is stored only when the posted task runs, so a read that happens before
     * then still sees the previous value, which starts as false.
     */
    private fun attachJavaScriptInterface(webView: WebView) {
        mainThreadExecutor.execute {
            javaScriptInterfaceAttached = javaScriptInterface.attach(webView)
        }
    }

    /**
     * Registers a [com.instabug.apm.webview.vital.InstabugWebVitalsEventListener]
     * for [webViewTraceId] when [shouldCollectVitals] approves and the JS bridge
     * attached successfully. Does nothing if [webView] is null.
     */
    private fun checkAndRegisterVitalsListener(webViewTraceId: Long, webView: WebView?) {
        // The chain stops silently on a null view, a repository refusal or a failed attach. Each
        // call that passes all three creates a fresh listener from the factory, so every
        // qualifying onPageFinished registers another one.
        webView?.takeIf { shouldCollectVitals(webViewTraceId) }
            ?.takeIf { javaScriptInterfaceAttached }
            ?.let { attachedWebView ->
                registerVitalsListener(
                    attachedWebView,
                    vitalsListenerFactory.create(webViewTraceId)
                )
            }
    }

    /**
     * Runs synchronously on whatever thread delivered the callback, so the repository receives
     * events in the order those callbacks arrive.
     */
    private fun dispatchToRepository(id: Long, event: WebViewEvent) {
        repository.handleEvent(id, event)
    }

    /**
     * Common handler for both [onLoadUrl] overloads. Dispatches a sanitized
     * `loadUrl` event to the trace lifecycle, then sniffs the view for a size
     * event and attaches the JS interface bridge for downstream vitals collection.
     */
    private fun handleOnLoadUrl(id: Long, webView: WebView, url: String?, timeCapture: EventTimeMetricCapture) {
        // Only the sanitized value is put into the event, so the raw url never reaches the
        // repository from this path.
        val sanitizedUrl = urlSanitizer(url)
        dispatchToRepository(id, WebViewLoadUrlEvent(uiTraceId, sanitizedUrl, timeCapture))
        // The size check runs after the load event has been dispatched, and the bridge attach is
        // queued last.
        handleSizeEvent(webView, id)
        attachJavaScriptInterface(webView)
    }

    /**
     * If the trace has no size yet and the WebView is laid out, hands its dimensions to
     * [WebViewSizeEventResolver] and dispatches the resulting size event.
     */
    private fun handleSizeEvent(webView: WebView, id: Long) {
        // Any exception from the repository, the resolver or the view is reported as a non-fatal
        // and swallowed, so it never propagates back into the WebView callback.
        runCatching {
            // Example: a 1080x0 view stops at the readiness check and dispatches nothing. A later
            // callback with 1080x1920 passes, the resolver turns the size into a full-screen flag,
            // and a size event is sent. Once the repository reports the size as resolved, the
            // chain stops at the first check.
            val newEvent =
                webView.takeIf { repositoryWebViewSizeIsMissing(id) }
                    ?.takeIf { webViewSizeIsReady(it) }
                    ?.let { resolveWebViewSize(it) }
                    ?.let { mapToEvent(it) }

            newEvent?.let { dispatchToRepository(id, it) }
        }.onFailure {
            IBGDiagnostics.reportNonFatal(it, "Error while resolving WebViewSize")
        }
    }

    private fun mapToEvent(isFullScreen: Boolean) = WebViewSizeReadyEvent(isFullScreen)

    /**
     * Wires [listener] to the JS bridge on the main thread
     */
    private fun registerVitalsListener(
        webView: WebView,
        listener: InstabugWebVitalsEventListener,
    ) {
        mainThreadExecutor.execute {
            javaScriptInterface.listenToWebVitals(webView, listener)
        }
    }

    private fun repositoryWebViewSizeIsMissing(id: Long) = !repository.isWebViewSizeResolved(id)

    private fun resolveWebViewSize(webView: WebView) = sizeEventResolver.isFullScreen(webView.width, webView.height)

    private fun shouldCollectVitals(webViewTraceId: Long) = repository.shouldCollectVitals(webViewTraceId)

    /**
     * A zero in either dimension means the view has not been laid out yet, so no size is taken.
     */
    private fun webViewSizeIsReady(webView: WebView) = webView.width != 0 && webView.height != 0

    /**
     * Unlike loadUrl, the data-loading entry points only record the event, with no size check and
     * no bridge attach.
     */
    override fun onLoadData(id: Long, webView: WebView, timeCapture: EventTimeMetricCapture) {
        dispatchToRepository(id, WebViewLoadDataEvent(uiTraceId, timeCapture))
    }

    override fun onLoadDataWithBaseUrl(id: Long, webView: WebView, timeCapture: EventTimeMetricCapture) {
        dispatchToRepository(id, WebViewLoadDataWithUrlEvent(uiTraceId, timeCapture))
    }

    override fun onLoadUrl(id: Long, webView: WebView, url: String?, timeCapture: EventTimeMetricCapture) {
        handleOnLoadUrl(id, webView, url, timeCapture)
    }

    /**
     * The finished event is dispatched before the vitals check, so shouldCollectVitals is asked
     * after the repository has handled it.
     */
    override fun onPageFinished(id: Long, view: WebView?, url: String?, timeCapture: EventTimeMetricCapture) {
        view?.let { handleSizeEvent(it, id) }
        dispatchToRepository(id, WebViewEvent(PAGE_FINISHED, timeCapture))
        checkAndRegisterVitalsListener(id, view)
    }

    override fun onPageStarted(id: Long, view: WebView?, url: String?, favicon: Bitmap?, timeCapture: EventTimeMetricCapture) {
        view?.let { handleSizeEvent(it, id) }
        dispatchToRepository(id, WebViewEvent(PAGE_STARTED, timeCapture))
    }

    /**
     * The url and postData are not used, and the event carries only the UI trace id and the
     * timing.
     */
    override fun onPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?, timeCapture: EventTimeMetricCapture) {
        dispatchToRepository(id, WebViewPostUrlEvent(uiTraceId, timeCapture))
    }

    override fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: EventTimeMetricCapture,
    ) {
        view?.let { handleSizeEvent(it, id) }
        dispatchToRepository(id, WebViewEvent(RECEIVED_ERROR, timeCapture))
    }

    override fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
        timeCapture: EventTimeMetricCapture,
    ) {
        view?.let { handleSizeEvent(it, id) }
        dispatchToRepository(id, WebViewEvent(RECEIVED_HTTP_ERROR, timeCapture))
    }

    /**
     * Hands off to the executor, so the repository's cleanup for this uiTraceId runs
     * asynchronously and not on the caller's thread.
     */
    override fun onUiTraceEnded() {
        webViewExecutor.execute {
            repository.onUiTraceEnded(uiTraceId)
        }
    }

    /**
     * No size check happens here, only the result of the override decision.
     */
    override fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean,
        timeCapture: EventTimeMetricCapture,
    ) {
        // A null request counts as not user-initiated.
        val isUserRedirection = request?.hasGesture() == true
        val event = WebViewOverrideUrlEndEvent(isUserRedirection, override, timeCapture)
        dispatchToRepository(id, event)
    }

    override fun shouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        timeCapture: EventTimeMetricCapture,
    ) {
        view?.let { handleSizeEvent(it, id) }
        dispatchToRepository(id, WebViewEvent(OVERRIDE_URL_START, timeCapture))
    }

    /**
     * The headers are ignored, so this overload behaves exactly like the one without them.
     */
    override fun onLoadUrl(
        id: Long,
        webView: WebView,
        url: String?,
        headers: Map<String, String>?,
        timeCapture: EventTimeMetricCapture,
    ) {
        handleOnLoadUrl(id, webView, url, timeCapture)
    }

    companion object {

        /**
         * Event type ids passed to [WebViewEvent], one per lifecycle callback
         * overridden from [WebViewTraceEventListener].
         */
        private const val PAGE_STARTED = 6
        private const val PAGE_FINISHED = 7
        private const val RECEIVED_ERROR = 8
        private const val RECEIVED_HTTP_ERROR = 9
        private const val OVERRIDE_URL_START = 4
    }
}
