/*
 * Receives web vitals for one WebView trace and forwards each as a WebViewVitalEvent to the
 * repository through the executor, so repository work does not run on the thread that reports the
 * vital.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.vital.InstabugWebVitalsEventListener
import com.instabug.apm.webview.webview_trace.model.event.WebViewVitalEvent
import java.util.concurrent.Executor

internal class WebViewTraceVitalListener(
    private val webViewTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val executor: Executor
) : InstabugWebVitalsEventListener {

    override fun onCls(value: Double) {
        dispatchVitalEvent(
            WebViewVitalEvent("cls", value)
        )
    }

    override fun onFid(value: Double) {
        // FID and LCP values are multiplied by 1000 and keyed with a _mus suffix, so 12.5 becomes
        // 12500.0; CLS is passed through unscaled.
        dispatchVitalEvent(
            WebViewVitalEvent("fid_mus", value * 1000)
        )
    }

    override fun onLCP(value: Double) {
        dispatchVitalEvent(
            WebViewVitalEvent("lcp_mus", value * 1000)
        )
    }

    private fun dispatchVitalEvent(vitalEvent: WebViewVitalEvent) {
        executor.execute {
            repository.handleEvent(webViewTraceId, vitalEvent)
        }
    }
}
