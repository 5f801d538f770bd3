/*
 * Drives a WebViewTraceRepositoryImpl directly, with no SDK start and no database, to check which
 * WebView traces reach the save handler when a UI trace ends. Events go in through handleEvent,
 * keyed by a web view id. The repository runs them through the flow chain built by the factory
 * lambda. On onUiTraceEnded it passes each kept trace, mapped to a WebViewCacheModel, to the
 * handler, which here only records it in the saved list. The configuration object is shared and
 * mutable, so a test can flip partialViewEnabled between page loads.
 */
package com.instabug.apm.webview

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigurationProvider
import com.instabug.apm.webview.webview_trace.flow.WebViewCompositeFlow
import com.instabug.apm.webview.webview_trace.flow.WebViewNewTraceFlow
import com.instabug.apm.webview.webview_trace.flow.WebViewTimeThresholdFlow
import com.instabug.apm.webview.webview_trace.flow.WebViewVitalCapturingFlow
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceModelWrapper
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepositoryImpl
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModelToCacheModelMapper
import com.instabug.apm.webview.webview_trace.model.WebViewVitalsToJsonStringMapper
import com.instabug.apm.webview.webview_trace.model.event.WebViewEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewLoadUrlEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewSizeReadyEvent
import com.instabug.apm.webview.webview_trace.model.event.WebViewVitalEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebViewTraceRulesTest {

    /**
     * Fixed settings for the repository. The vars can be changed mid-test, and the repository
     * reads this same object, so a change applies to later events.
     */
    private val configurations = object : WebViewTraceConfigurationProvider {
        override val enabled = true
        override var featureEnabled = true
        override var requestLimit = 200
        override var storeLimit = 1000
        override var maxCallbackThresholdMs = 2000
        override var partialViewEnabled = false
        override var partialViewPercentage = 0.75f
        override fun setSdkEnabled(sdkEnabled: Boolean) {}
        override fun reset() {}
    }
    /**
     * Every save the repository makes, as the model and the UI trace id it was filed under, in
     * call order.
     */
    private val saved = mutableListOf<Pair<WebViewCacheModel, Long>>()
    /**
     * The empty HashMap is the map the repository starts with, so no earlier trace exists for any
     * web view id.
     */
    private val repository = WebViewTraceRepositoryImpl(
        configurations,
        object : WebViewTraceHandler {
            override fun save(model: WebViewCacheModel, uiTraceId: Long) { saved += model to uiTraceId }
            override fun clearAll() {}
        },
        {
            val vitalsFlow = WebViewVitalCapturingFlow()
            WebViewTraceModelWrapper(
                WebViewCompositeFlow(listOf(WebViewTimeThresholdFlow(configurations), WebViewNewTraceFlow(), vitalsFlow)),
                vitalsFlow
            )
        },
        WebViewTraceModelToCacheModelMapper(WebViewVitalsToJsonStringMapper()),
        HashMap()
    )

    /**
     * Feeds one page load for a web view id in a fixed order: the load url event, two plain
     * events, then the size report that marks the view as full screen or partial.
     */
    private fun loadPage(webViewId: Long, fullScreen: Boolean) {
        repository.handleEvent(webViewId, WebViewLoadUrlEvent(7, "https://web.test/page", EventTimeMetricCapture()))
        repository.handleEvent(webViewId, WebViewEvent(6, EventTimeMetricCapture()))
        repository.handleEvent(webViewId, WebViewSizeReadyEvent(fullScreen))
        repository.handleEvent(webViewId, WebViewEvent(7, EventTimeMetricCapture()))
    }

    @Test
    fun aFullScreenTraceIsKeptWithItsVitalsWhenItsUiTraceEnds() {
        loadPage(1, fullScreen = true)
        // Vitals are only expected to be collected once the size event has marked the view full
        // screen.
        assertTrue(repository.shouldCollectVitals(1))
        // 2.5 * 1000 is 2500.0; the check below expects it back from the vitals JSON as the long
        // 2500.
        repository.handleEvent(1, WebViewVitalEvent("lcp_mus", 2.5 * 1000))
        repository.handleEvent(1, WebViewVitalEvent("cls", 0.1))
        repository.onUiTraceEnded(7)

        // single() also fails the test if the UI trace end saved more than one trace.
        val (model, uiTraceId) = saved.single()
        assertEquals(7L, uiTraceId)
        assertEquals("https://web.test/page", model.url)
        assertTrue(model.isFulScreen)
        val vitals = JSONObject(model.vitalsJsonObject!!)
        assertEquals(2500L, vitals.getLong("lcp_mus"))
        assertEquals(0.1, vitals.getDouble("cls"), 0.0)
    }

    @Test
    fun aPartialWebViewIsKeptOnlyWhenPartialTracesAreEnabled() {
        // With partial views off, a partial web view's trace is expected to be left out of the
        // save entirely.
        loadPage(1, fullScreen = false)
        repository.onUiTraceEnded(7)
        assertTrue(saved.isEmpty())

        // The repository sees this change at once. A second web view id starts a fresh trace under
        // the enabled setting, so exactly one partial trace is expected.
        configurations.partialViewEnabled = true
        loadPage(2, fullScreen = false)
        repository.onUiTraceEnded(7)
        assertEquals(false, saved.single().first.isFulScreen)
    }
}
