/*
 * Sends WebView lifecycle events to every registered WebViewEventListener, off the calling thread.
 * Each event method first takes an EventTimeMetricCapture, then submits a task to the shared
 * executor. That task walks the listener set under its lock and calls the matching listener method
 * with the same id, arguments and capture. Listeners join and leave through
 * addListener/removeListener or the += and -= operators. The listener set is the only mutable
 * state all methods share.
 */
package com.instabug.apm.webview.dispatch

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

object WebViewEventDispatcher {

    // Listeners are held weakly so registering does not keep them alive
    private val listeners: MutableSet<WebViewEventListener> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    /**
     * The executor is looked up from ServiceLocator on the first dispatched event, not when the
     * object initializes, so the locator must be ready by then; every event method shares this one
     * executor.
     */
    private val executor: Executor by lazy { ServiceLocator.getWebViewExecutor() }

    @JvmStatic
    fun addListener(listener: WebViewEventListener) {
        // The set ignores a repeated add of the same listener. Because entries are weak, a
        // listener with no other strong reference can be collected and will then silently stop
        // getting events.
        listeners.add(listener)
    }

    @JvmStatic
    fun onLoadData(id: Long, webView: WebView) {
        // The capture is taken on the caller's thread before hand-off, so it reflects when the
        // WebView event happened rather than when the executor runs the task. Every event method
        // below follows the same pattern.
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            // Iterating a synchronized set needs a manual lock on the set, or a concurrent add or
            // remove could break the iteration. Listeners run while this lock is held, so
            // add/remove calls from other threads wait until the loop ends. A listener that adds
            // or removes from inside its own callback changes the set mid-iteration and can throw
            // ConcurrentModificationException.
            synchronized(listeners) {
                listeners.forEach { it.onLoadData(id, webView, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onLoadDataWithBaseUrl(id: Long, webView: WebView) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onLoadDataWithBaseUrl(id, webView, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onLoadUrl(id: Long, webView: WebView, url: String?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onLoadUrl(id, webView, url, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onLoadUrl(id: Long, webView: WebView, url: String?, headers: Map<String, String>?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onLoadUrl(id, webView, url, headers, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onPageFinished(id: Long, view: WebView?, url: String?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onPageFinished(id, view, url, timeCapture) }
            }
        }

    }

    @JvmStatic
    fun onPageStarted(id: Long, view: WebView?, url: String?, favicon: Bitmap?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onPageStarted(id, view, url, favicon, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onPostUrl(id: Long, webView: WebView, url: String?, postData: ByteArray?) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onPostUrl(id, webView, url, postData, timeCapture) }
            }
        }

    }

    @JvmStatic
    fun onReceivedError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach { it.onReceivedError(id, view, request, error, timeCapture) }
            }
        }
    }

    @JvmStatic
    fun onReceivedHttpError(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach {
                    it.onReceivedHttpError(id, view, request, errorResponse, timeCapture)
                }
            }
        }
    }

    @JvmStatic
    fun removeListener(listener: WebViewEventListener) {
        // Removing a listener that was never added, or that was already collected, leaves the set
        // unchanged.
        listeners.remove(listener)
    }

    @JvmStatic
    fun shouldOverrideUrlLoadingEnded(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?,
        override: Boolean
    ) {
        // The override flag is passed to listeners unchanged, alongside a capture taken at this
        // call.
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach {
                    it.shouldOverrideUrlLoadingEnded(id, view, request, override, timeCapture)
                }
            }
        }
    }

    @JvmStatic
    fun shouldOverrideUrlLoadingStarted(
        id: Long,
        view: WebView?,
        request: WebResourceRequest?
    ) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute {
            synchronized(listeners) {
                listeners.forEach {
                    it.shouldOverrideUrlLoadingStarted(id, view, request, timeCapture)
                }
            }
        }
    }

    /**
     * Lets Kotlin callers write WebViewEventDispatcher += listener. It delegates to addListener,
     * so the same weak-reference and no-duplicate rules apply.
     */
    operator fun plusAssign(listener: WebViewEventListener) = addListener(listener)

    operator fun minusAssign(listener: WebViewEventListener) = removeListener(listener)
}
