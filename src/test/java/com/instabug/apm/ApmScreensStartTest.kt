/*
 * Robolectric tests of APM screen tracing. Each test fetches a features config that enables APM
 * and UI traces, drives activities, fragments, compose events or cross-platform calls, and then
 * reads the APM tables or the sessions posted to "/apm/v1/sessions". `start` pauses the
 * choreographer and returns only after APM is enabled and the APM and UI-traces executors have
 * been drained, so later steps see tracing in place. `rows` dumps a table as column-to-string
 * maps, while `sentSessions` and `sentTraces` flatten the posted bodies into session and trace
 * objects. `tearDown` drains pending trace work, stops the SDK and switches APM off so the next
 * test starts without it.
 */
package com.instabug.apm

import android.app.Activity
import com.instabug.apm.compose.ComposeEventDispatcher
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ApmScreensStartTest {

    /**
     * `extra` is spliced into the "apm" object right after "ui", `root` is spliced beside "apm" at
     * the top of the features body, and `hangs` sets ui_hangs_enabled. For example, `extra` of
     * ","fragment_spans":{"enabled":true}" adds fragment spans to APM. A paused choreographer
     * delivers frames only when a test asks for them.
     */
    private fun start(extra: String = "", root: String = "", hangs: Boolean = true) = ShadowChoreographer.setPaused(true).let {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"apm":{"enabled":true,"sync_interval":0,
            "ui":{"enabled":true,"ui_hangs_enabled":$hangs,"screen_loading":{"enabled":true,"end_api_enabled":true}}$extra}$root}}]}""").also {
            // Waits until the fetched config has enabled APM; the drains below would otherwise
            // find nothing queued.
            assertTrue(awaitCondition { ServiceLocator.getApmConfigurationProvider().isAPMEnabled })
            // the parts start on the APM executor, then on the UI traces' one: wait for both
            drain(ServiceLocator.getSingleThreadExecutor(com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl.APM_EXECUTOR))
            drain(UiTracesServiceLocator.getUiTracesExecutor())
        }
    }

    /**
     * `SdkTestSupport.drain` reports success as a Boolean, so a drain that reports failure fails
     * the test here.
     */
    private fun drain(executor: java.util.concurrent.Executor) = assertTrue(SdkTestSupport.drain(executor))

    /**
     * Reads every row of `table`, with no filter, into a map from column name to `getString`
     * value. The sequence ends at the first null, when `moveToNext` is false, and `use` closes the
     * cursor.
     */
    private fun rows(table: String): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
        }

    /**
     * Each posted body holds its sessions in the "ses" array; those of all received requests are
     * joined into one list.
     */
    private fun sentSessions(backend: com.instabug.stubs.backend.BackendStandIn) = backend.received("POST", "/apm/v1/sessions").flatMap { request ->
        val sessions = org.json.JSONObject(request.body).getJSONArray("ses")
        (0 until sessions.length()).map { sessions.getJSONObject(it) }
    }

    /**
     * Traces sit under "uis"."uil" of each session; sessions without "uis" are skipped through
     * `optJSONObject` returning null.
     */
    private fun sentTraces(backend: com.instabug.stubs.backend.BackendStandIn) = sentSessions(backend)
        .mapNotNull { it.optJSONObject("uis")?.getJSONArray("uil") }
        .flatMap { uil -> (0 until uil.length()).map { uil.getJSONObject(it) } }

    @After
    fun tearDown() {
        // the last pause is handled while APM is on, or its screen's loading would stay open for the next test
        drain(UiTracesServiceLocator.getUiTracesExecutor())
        SdkTestSupport.stop()
        // Switches APM off after the SDK has stopped, so the next test waits for its own fetched
        // config.
        ServiceLocator.getApmConfigurationProvider().setAPMFeatureAvailability(false)
    }

    @Test
    fun launchedActivityStoresItsScreenLoadingStagesUntilTheAppEndsIt() {
        start()
        // The activity is only created and started here, so its APM session can open before the
        // trace begins at resume.
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        activity.postCreate(null).resume().visible()
        // the app ends the screen's loading later than its stages (durations follow the real clock)
        Thread.sleep(50)
        // Ending the loading about 50 ms after the stages makes its duration at least 50_000 µs,
        // the bound checked below.
        APM.endScreenLoading(Activity::class.java)
        activity.pause().stop()
        assertTrue(rows("apm_ui_traces").toString(), awaitCondition { rows("apm_ui_loading").isNotEmpty() })
        val loading = rows("apm_ui_loading").single()
        // The stages column is expected to hold the "ac_on_c_mus" key.
        assertTrue(loading.toString(), loading["stages"]!!.contains("ac_on_c_mus"))
        assertTrue(loading.toString(), loading["duration_micros"]!!.toLong() >= 50_000)
    }

    @Test
    fun fragmentOfALaunchedActivityStoresItsSpansAndSendsThemWithItsSession() {
        val backend = start(""","fragment_spans":{"enabled":true}""")
        // `FragmentActivity` provides the `supportFragmentManager` used below.
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        // `commitNow` adds a fragment with no view, tagged "f", synchronously, so its span begins
        // before the waits below.
        activity.get().supportFragmentManager.beginTransaction().add(androidx.fragment.app.Fragment(), "f").commitNow()
        assertTrue(awaitCondition { rows("apm_fragment_spans").isNotEmpty() })
        assertTrue(rows("apm_fragment_span_events").toString(), awaitCondition { rows("apm_fragment_span_events").isNotEmpty() })
        activity.pause().stop()
        assertTrue(backend.received().toString(), awaitCondition { sentSessions(backend).isNotEmpty() })
        val spans = sentSessions(backend).single().getJSONObject("frs")
        // Exactly one fragment is expected under "fl", with at least one event in its "evs".
        assertTrue(spans.toString(), spans.getJSONArray("fl").length() == 1 && spans.getJSONArray("fl").getJSONObject(0).getJSONArray("evs").length() > 0)
        // The "dcsl" key must be absent from the sent fragment spans.
        assertFalse(spans.toString(), spans.has("dcsl"))
    }

    @Test
    fun framesDroppedWhileAnActivityShowsAreSentWithItsTraceAndLoading() {
        val backend = start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        // the trace starts on the UI traces' executor; its hang handler joins the frame loop on the main thread
        drain(UiTracesServiceLocator.getUiTracesExecutor())
        // Advancing the main looper by 16 ms runs the posted step that connects the hang handler
        // to frames.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        // after the looper's own frames (a frame a millisecond, as the clock stands), frames 10 ms (none),
        // 100 ms (small) and 400 ms (large) apart, against 16 and 250 ms
        val frames = UiTracesServiceLocator.getApmChoreographer() as android.view.Choreographer.FrameCallback
        // Frame times are in nanoseconds from the uptime clock. Gaps of 0, 10, 100 and 400 ms
        // follow: 100 ms lies between the 16 and 250 ms bounds and is stored as
        // small_drops_duration "100000" µs, while 400 ms is over 250 and is sent as ldd 400_000.
        var frameNanos = android.os.SystemClock.uptimeMillis() * 1_000_000
        for (gapMillis in listOf(0L, 10L, 100L, 400L)) {
            frameNanos += gapMillis * 1_000_000
            frames.doFrame(frameNanos)
        }
        // the trace is stored when the activity pauses, before the app goes to the background
        activity.pause()
        // (a trace begun before its session is stored early, then updated when it ends)
        assertTrue(rows("apm_ui_traces").toString(), awaitCondition {
            // `singleOrNull` keeps the condition false while there is no trace row or more than
            // one.
            rows("apm_ui_traces").singleOrNull()?.get("small_drops_duration") == "100000" && rows("apm_ui_loading").isNotEmpty()
        })
        activity.stop()
        assertTrue(backend.received().toString(), awaitCondition { sentTraces(backend).any { it.optLong("ldd") == 400_000L } })
        // The trace carrying the large drop must also carry "sl", its screen loading.
        assertTrue(sentTraces(backend).toString(), sentTraces(backend).single { it.optLong("ldd") == 400_000L }.has("sl"))
    }

    @Test
    fun aCustomTraceBetweenTwoActivitiesIsSentBesideTheirTracesEachWithItsLoading() {
        val backend = start()
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        APM.startUITrace("Checkout flow")
        APM.endUITrace()
        // The first activity pauses before the second is set up and stops after it, in the order
        // of a real switch between screens.
        first.pause()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.stop()
        second.pause().stop()
        // Three traces are expected: the custom one and one automatic trace per activity.
        assertTrue(backend.received().toString(), awaitCondition { sentTraces(backend).size == 3 })
        // The "ud" flag splits user-defined traces from automatic ones; only the automatic ones
        // carry "sl".
        val (custom, automatic) = sentTraces(backend).partition { it.getBoolean("ud") }
        assertEquals("Checkout flow", custom.single().getString("n"))
        assertFalse(custom.toString(), custom.single().has("sl"))
        assertTrue(automatic.toString(), automatic.size == 2 && automatic.all { it.has("sl") })
    }

    @Test
    fun aCustomTraceStillRunningWhenTheAppGoesToTheBackgroundEndsWithUiHangsOff() {
        val backend = start(hangs = false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        // The custom trace is never ended by the test, so the move to the background has to end
        // it.
        APM.startUITrace("Checkout flow")
        activity.pause().stop()
        // ended as the app goes to the background: stored (or already sent with its session)
        assertTrue(awaitCondition { rows("apm_ui_traces").any { it["name"] == "Checkout flow" } || sentTraces(backend).any { it.getBoolean("ud") } })
    }

    @Test
    fun composableEventsAreStoredAsSpansOfTheSession() {
        // "composables" goes at the top level of the features body, beside "apm", through `root`.
        start(root = ""","composables":{"enabled":true}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        // the spans listener joins the dispatcher on the manager's executor
        drain(ComposeSpansServiceLocator.getEventsDispatcherExecutor())
        // The same id, 7, and the same name, "Home", are used for each start and end pair of
        // composition, measure-and-layout and rendering. The test expects them to form a single
        // stored span.
        ComposeEventDispatcher.onCompositionStarted(7, "Home", false)
        ComposeEventDispatcher.onCompositionEnded(7, "Home")
        ComposeEventDispatcher.onMeasuringAndLayoutStarted(7, "Home")
        ComposeEventDispatcher.onMeasuringAndLayoutEnded(7, "Home")
        ComposeEventDispatcher.onRenderingStarted(7, "Home")
        ComposeEventDispatcher.onRenderingEnded(7, "Home")
        assertTrue(awaitCondition { rows("apm_compose_spans").isNotEmpty() })
        assertTrue(rows("apm_compose_spans").toString(), rows("apm_compose_spans").single().values.any { it == "Home" })
        activity.pause().stop()
    }

    @Test
    fun crossPlatformScreensAreTracedWithTheirReportedLoading() {
        // a cross-platform layer names its platform before the SDK starts
        com.instabug.library.settings.SettingsManager.getInstance().setCurrentPlatform(4)
        // `finally` puts the platform back to 2 whatever the outcome, so later tests do not run
        // with the cross-platform setting.
        try {
            start()
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
            // The cross-platform calls take times in microseconds, so the wall clock is converted
            // from milliseconds.
            val startMicros = System.currentTimeMillis() * 1000
            InternalAPM._startUiTraceCP("Home", startMicros, 11)
            // A loading of 20_000 µs is reported here, yet the row the test waits for lasts 30000
            // µs, the gap between `startMicros` and the end call below.
            InternalAPM._reportScreenLoadingCP(startMicros, 20_000, 11)
            InternalAPM._endScreenLoadingCP(startMicros + 30_000, 11)
            // A second screen, "Cart", starts 90 ms after "Home" under id 12; the test then waits
            // for Home's stored trace.
            InternalAPM._startUiTraceCP("Cart", startMicros + 90_000, 12)
            assertTrue(awaitCondition { rows("apm_ui_traces").any { it["name"] == "Home" } })
            assertTrue(rows("apm_ui_loading").toString(), awaitCondition { rows("apm_ui_loading").any { it["duration_micros"] == "30000" } })
            activity.pause().stop()
        } finally {
            com.instabug.library.settings.SettingsManager.getInstance().setCurrentPlatform(2)
        }
    }
}
