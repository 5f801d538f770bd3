package com.instabug.apm.networkinterception

import android.app.Activity
import com.instabug.apm.APM
import com.instabug.apm.InternalAPM
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.apm_okhttp_event_listener.InstabugApmOkHttpEventListener
import com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor
import com.instabug.library.settings.SettingsManager
import com.instabug.stubs.backend.BackendStandIn
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NetworkLogsJobTest {

    @After
    fun tearDown() {
        SdkTestSupport.stop()
        // the app's sanitizers live as long as the process: the next test starts without them
        ServiceLocator.getNetworkInterceptionRepository().run { networkLogListener = null; asyncSanitizer = null }
    }

    // (a cross-platform app's native requests are captured once the backend allows it)
    private val features = """{"apm":{"enabled":true,"network":{"enabled":true,"keyword_sanitization_enabled":true,"cp_native_interception_enabled":true}},
        "network_config":{"w3c_external_trace_id_enabled":100,"w3c_generated_header":true,"w3c_caught_header":true}}"""

    // made after the start, as the app's client is
    private val client by lazy {
        // Each request passes the SDK's interceptor and an event listener from its factory.
        OkHttpClient.Builder().addInterceptor(InstabugAPMOkhttpInterceptor()).eventListenerFactory(InstabugApmOkHttpEventListener.Factory()).build()
    }

    /**
     * Runs the call synchronously and closes the response; when traceParent is given, it is sent
     * as the app's own header.
     */
    private fun get(url: String, traceParent: String? = null) = client.newCall(
        Request.Builder().url(url).apply { traceParent?.let { header("traceparent", it) } }.build()
    ).execute().close()

    /**
     * Waits up to 5 seconds for the POST; if two logs share a URL, the later one replaces the
     * earlier in the map.
     */
    private fun sentUrls(backend: BackendStandIn): Map<String, JSONObject> {
        val sent = backend.awaitRequest("POST", "/apm/v1/sessions", 5000)
        assertNotNull(sent)
        val logs = JSONObject(sent!!.body).getJSONArray("ses").getJSONObject(0).getJSONObject("nts").getJSONArray("nl")
        return (0 until logs.length()).map { logs.getJSONObject(it) }.associateBy { it.getString("u") }
    }

    @Test
    fun aLogTheCrossPlatformSanitizerDropsIsNeitherStoredNorSent() {
        SettingsManager.getInstance().setCurrentPlatform(4) // a cross-platform layer names its platform before the start
        try {
            val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features},{"method":"GET","path":"/app/*","body":{}}]}""")
            // Same reset as in the other test, done before the activity opens the session.
            ReflectionHelpers.setStaticField(ServiceLocator::class.java, "databaseManager", null)
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
            // Registered once the session exists; it completes with null for any URL containing
            // "drop", which removes that log, and passes other snapshots unchanged.
            InternalAPM._registerNetworkLogSanitizer { snapshot, onComplete -> onComplete(snapshot.takeUnless { "drop" in it.url.orEmpty() }) }
            get("http://localhost:${backend.port()}/app/drop")
            get("http://localhost:${backend.port()}/app/kept")
            val sessionId = ServiceLocator.getSessionHandler().currentSession!!.id
            // logs are stored in order: once the second is, the first was handled
            assertTrue(awaitCondition { ServiceLocator.getNetworkLogCacheHandler().getEndedNetworkLogsForSession(sessionId).isNotEmpty() })
            activity.pause().stop()
            // Only the kept request reaches the posted session.
            assertEquals(setOf("http://localhost:${backend.port()}/app/kept"), sentUrls(backend).keys)
        } finally {
            // Restored in finally, so the process returns to platform 2 whatever the outcome.
            SettingsManager.getInstance().setCurrentPlatform(2)
        }
    }

    @Test
    fun appRequestsAreStoredSanitisedWithTheirTraceparentAndSentInTheSession() {
        val backend = SdkTestSupport.startSdk(
            """{"routes":[{"method":"GET","path":"/features","body":$features},{"method":"GET","path":"/app/*","body":{}}]}"""
        )
        // a new process has no database manager of an earlier test's start
        ReflectionHelpers.setStaticField(ServiceLocator::class.java, "databaseManager", null)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        // Replaces "secret" with "***" and returns a null URL for "drop", which removes that log.
        APM.setNetworkLogListener { snapshot ->
            snapshot.copy(url = snapshot.url?.takeUnless { "drop" in it }?.replace("secret", "***"))
        }
        // Each log gets a "status" attribute holding its response code as a string.
        APM.addOnNetworkTraceListener { trace -> mapOf("status" to trace.responseCode.toString()) }

        // the stand-in answers for the SDK's own domain (127.0.0.1) and, as localhost, for the app's
        get("http://localhost:${backend.port()}/app/secret?application_token=t")
        get("http://127.0.0.1:${backend.port()}/app/own?application_token=t&page=2")
        get("http://localhost:${backend.port()}/app/drop")
        val captured = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01"
        get("http://localhost:${backend.port()}/app/traced", captured)

        // The app set no header on this request, so the SDK generated one: version 00, a 32-hex
        // trace id, a parent id starting with 4942472d, and flags 01.
        val generated = backend.awaitRequest("GET", "/app/secret", 5000)!!.header("traceparent")
        assertTrue(generated, Regex("00-[0-9a-f]{32}-4942472d[0-9a-f]{8}-01").matches(generated))
        // A header the app supplies is forwarded unchanged.
        assertEquals(captured, backend.awaitRequest("GET", "/app/traced", 5000)!!.header("traceparent"))
        val sessionId = ServiceLocator.getSessionHandler().currentSession!!.id
        // Four requests, three stored: the drop request is removed by the listener.
        assertTrue(awaitCondition { ServiceLocator.getNetworkLogCacheHandler().getEndedNetworkLogsForSession(sessionId).size == 3 })

        activity.pause().stop()
        val byUrl = sentUrls(backend)
        assertEquals(
            setOf(
                "http://localhost:${backend.port()}/app/***?application_token=t",
                "http://127.0.0.1:${backend.port()}/app/own?page=2",
                "http://localhost:${backend.port()}/app/traced"
            ),
            byUrl.keys
        )
        val secret = byUrl.getValue("http://localhost:${backend.port()}/app/***?application_token=t")
        assertEquals(200, secret.getInt("sc"))
        assertTrue(secret.getBoolean("um"))
        assertEquals("200", secret.getJSONObject("att").getString("status"))
        // pid is the last 8 hex digits of the parent id read as a decimal number; for example,
        // 4942472d00000abc gives 00000abc, which is 2748.
        assertEquals(generated.split("-")[2].takeLast(8).toLong(16).toString(), secret.getString("pid"))
        val traced = byUrl.getValue("http://localhost:${backend.port()}/app/traced")
        // The traced log carries the captured header under "wceti" with "w3cc" true, and its
        // stages include both header stages.
        assertEquals(captured, traced.getString("wceti"))
        val stages = traced.getJSONArray("stgs").let { (0 until it.length()).map { i -> it.getJSONObject(i).getString("n") } }
        assertTrue(stages.toString(), stages.containsAll(listOf("request_headers", "response_headers")))
        assertTrue(traced.getBoolean("w3cc"))
    }
}
