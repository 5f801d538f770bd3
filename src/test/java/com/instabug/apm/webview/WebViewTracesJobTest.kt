/*
 * Runs the WebView tracing path end to end through a started SDK and its test backend. The feature
 * config turns WebView traces on. WebViewEventDispatcher gets the calls an app's WebView client
 * would make, and the page's vitals arrive through the JavaScript interface the SDK adds to the
 * WebView. Pausing the activity ends its UI trace, whose stored JSON must then hold the WebView
 * trace. Stopping the activity ends the session, so the trace goes out in the APM sessions
 * request.
 */
package com.instabug.apm.webview

import android.app.Activity
import android.webkit.WebView
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.webview.dispatch.WebViewEventDispatcher
import com.instabug.apm.webview.vital.InstabugWebViewVitalJSInterface
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebViewTracesJobTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    private val features = """{"apm":{"enabled":true,"sync_interval":0,
        "ui":{"enabled":true,"screen_loading":{"enabled":true},"webviews":{"enabled":true}}}}"""

    @Test
    fun aPageLoadedInAWebViewIsTracedWithItsVitalsInItsUiTrace() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""")
        // The feature config is fetched in the background, so the test waits for the WebView
        // provider to report enabled before sending any event.
        assertTrue(awaitCondition { ServiceLocator.getWebViewTraceConfigurationProvider()?.enabled == true })
        // a new process has none of the WebView storage an earlier test's database made
        for (name in listOf("databaseManager", "webViewTraceCacheHandler", "webViewTraceHandler")) {
            ReflectionHelpers.setStaticField(ServiceLocator::class.java, name, null)
        }
        // The activity's life cycle drives the UI trace that the WebView trace belongs to.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val screen = controller.get().resources.displayMetrics
        val webView = WebView(controller.get()).apply {
            settings.javaScriptEnabled = true
            // Robolectric's WebView keeps no frame on layout: give it the full screen's one
            ReflectionHelpers.setField(this, "mRight", screen.widthPixels)
            ReflectionHelpers.setField(this, "mBottom", screen.heightPixels)
        }
        // The same id goes with every dispatcher call, so all calls land on one trace.
        val id = System.identityHashCode(webView).toLong()
        val url = "web.test/page"
        val sessionId = ServiceLocator.getSessionHandler().currentSession!!.id

        // the calls an app's WebView client makes, then the page's web-vitals script reporting
        WebViewEventDispatcher.onLoadUrl(id, webView, url)
        // The IBGVitals interface is added asynchronously after onLoadUrl, so the test waits for
        // it before the page events.
        assertTrue(awaitCondition { shadowOf(webView).getJavascriptInterface("IBGVitals") != null })
        WebViewEventDispatcher.onPageStarted(id, webView, url, null)
        WebViewEventDispatcher.onPageFinished(id, webView, url)
        val vitals = shadowOf(webView).getJavascriptInterface("IBGVitals") as InstabugWebViewVitalJSInterface
        // The vitals callbacks are made only after the SDK has evaluated its web-vitals script in
        // the page.
        assertTrue(awaitCondition { shadowOf(webView).lastEvaluatedJavascript?.contains("web-vitals") == true })
        vitals.onLCP(2500.0)
        vitals.onCls(0.05)

        // the screen's UI trace ends when it pauses, taking the WebView trace with it
        controller.pause()
        // The UI trace is written in the background after the pause, so the test waits until one
        // of the session's UI traces holds a WebView trace.
        assertTrue(awaitCondition { ServiceLocator.getUiTraceCacheHandler().getBySessionId(sessionId).any { !it.webViewTraces.isNullOrEmpty() } })
        val uiTraces = ServiceLocator.getUiTraceMapper().toJsonArray(ServiceLocator.getUiTraceCacheHandler().getBySessionId(sessionId))
        val trace = (0 until uiTraces.length()).map { uiTraces.getJSONObject(it) }.first { it.has("wv") }.getJSONArray("wv").getJSONObject(0)
        assertEquals("https://web.test/page", trace.getString("u"))
        assertTrue(trace.getBoolean("fsc"))
        // onLCP got 2500.0 and the stored value is expected to be 2 500 000, a factor of 1000
        // applied on this path.
        assertEquals(2_500_000L, trace.getJSONObject("vtl").getLong("lcp_mus"))
        // and it goes out in its UI trace with the APM session when the core session ends
        controller.stop()
        // Waits up to 5000 ms for the sessions request, then reads the UI trace list of its first
        // session.
        val sent = org.json.JSONObject(backend.awaitRequest("POST", "/apm/v1/sessions", 5000)!!.body)
            .getJSONArray("ses").getJSONObject(0).getJSONObject("uis").getJSONArray("uil")
        assertTrue(sent.toString(), (0 until sent.length()).any { sent.getJSONObject(it).has("wv") })
    }
}
