/*
 * Drives the SDK end to end under Robolectric against a local backend that serves a fetched
 * feature config, and checks how v3 sessions start, end and are sent. Each test starts the SDK
 * with a routes JSON through startWith or startWithApm. It then moves an Activity through its
 * lifecycle to open or close a session, polls the backend's received requests with awaitCondition
 * and parses the posted "ses" array. The APM tests also read row counts from the SDK database
 * through rows. tearDown stops the SDK and switches APM availability off, so the next test begins
 * as a fresh process would.
 */
package com.instabug.library.sessionV3

import android.app.Activity
import com.instabug.apm.APM
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl
import com.instabug.crash.CrashReporting
import com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessioncontroller.ManualSessionControl
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient

@RunWith(RobolectricTestRunner::class)
class SessionsTest {

    @After
    fun tearDown() {
        SdkTestSupport.stop()
        // as in a new process, APM waits for the next fetched config (its session opens once that is handled)
        ServiceLocator.getApmConfigurationProvider().setAPMFeatureAvailability(false)
    }

    /**
     * Wraps the given JSON as the sessions section of the /features response, so each test picks
     * only its session flags; for example, startWith("{}") serves a config whose sessions section
     * is empty.
     */
    private fun startWith(sessions: String) =
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sessions":$sessions}}]}""")

    @Test
    fun aFinishedSessionIsSentWithItsDuration() {
        val backend = startWith("""{"v3_enabled":true}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // A session opened by the activity reaching the foreground is automatic, not manual.
        val id = SessionManager.currentSession!!.id
        assertFalse(SessionManager.currentSession!!.isManual)
        // Pausing and stopping the only activity sends the app to the background, which ends the
        // session at once, so currentSession is already null on the next line.
        activity.pause().stop()
        assertNull(SessionManager.currentSession)

        // Sending is asynchronous, and an earlier batch may hold other sessions, so poll until
        // some POST to the sessions endpoint mentions this id.
        assertTrue(SdkTestSupport.awaitCondition { backend.received("POST", SessionManager.ENDPOINT).any { it.body.contains(id) } })
        val sent = JSONObject(backend.received("POST", SessionManager.ENDPOINT).first { it.body.contains(id) }.body).getJSONArray("ses")
        // single fails if the batch lists this id zero or several times.
        val session = (0 until sent.length()).map { sent.getJSONObject(it) }.single { it.getString("id") == id }
        // The duration d is checked only for being non-negative, since the test does not control
        // how long the session lasted.
        assertTrue(session.getLong("d") >= 0)
        val stats = session.getJSONObject("stats")
        // Only orientation has a fixed expected value; for the other stats, the test checks only
        // that they are present.
        assertEquals("portrait", stats.getJSONObject("orientation").getString("orientation"))
        assertTrue(stats.getJSONObject("memory").getLong("total") >= 0)
        assertTrue(stats.has("battery") && stats.has("network") && stats.has("storage"))
    }

    @Test
    fun aScreenRotationKeepsTheRunningSessions() {
        startWith("""{"v3_enabled":true}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        val coreId = InstabugCore.getRunningSession()!!.id
        // recreate destroys and rebuilds the activity as a configuration change does, and both the
        // v3 session and the core session must keep the same ids through it.
        activity.recreate()
        assertEquals(id, SessionManager.currentSession?.id)
        assertEquals(coreId, InstabugCore.getRunningSession()?.id)
    }

    /** V3 sessions with APM depending on them, its legacy sync off; the stand-in also answers as the app's server. */
    private fun startWithApm() = ReflectionHelpers.setStaticField(ServiceLocator::class.java, "databaseManager", null).let {
        // (a new process has no database manager of an earlier test's start)
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sessions":{"v3_enabled":true},
            "apm":{"enabled":true,"v3_session_enabled":true,"send_legacy_sessions":false,"sync_interval":0,
            "ui":{"enabled":true},"traces":{"enabled":true},"network":{"enabled":true}}}},{"method":"GET","path":"/app/*","body":{}}]}""").also {
            // isAPMEnabled turns true once the fetched APM section is first handled.
            assertTrue(SdkTestSupport.awaitCondition { ServiceLocator.getApmConfigurationProvider().isAPMEnabled })
            // the rest of the config is applied in the same task on the APM executor
            val applied = CountDownLatch(1)
            // The APM executor runs one task at a time in order, so this countdown fires only
            // after the config task queued before it has finished.
            ServiceLocator.getSingleThreadExecutor(AppLaunchLifeCycleCallbacksImpl.APM_EXECUTOR).execute(applied::countDown)
            assertTrue(SdkTestSupport.awaitCondition { applied.count == 0L })
        }
    }

    /**
     * Counts every row of the given table with an unfiltered query; use closes the cursor.
     */
    private fun rows(table: String) = DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, null)!!.use { it.count }

    /**
     * Returns this id's entry from the first sessions POST whose body mentions the id, or null
     * while none has arrived; single fails if that batch mentions the id but does not list it
     * exactly once under "id".
     */
    private fun sentSession(backend: com.instabug.stubs.backend.BackendStandIn, id: String): JSONObject? =
        backend.received("POST", SessionManager.ENDPOINT).firstOrNull { it.body.contains(id) }?.let { JSONObject(it.body).getJSONArray("ses") }
            ?.let { ses -> (0 until ses.length()).map { ses.getJSONObject(it) }.single { it.getString("id") == id } }

    @Test
    fun aSessionIsSentWithItsCrashesAndItsApmSessionWhichIsThenDropped() {
        val backend = startWithApm()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        assertEquals(InstabugCore.getRunningSession()!!.id, id)
        // Wait until APM's session handler holds this core session id, so the flow, network log
        // and UI trace below are recorded under it.
        assertTrue(SdkTestSupport.awaitCondition { ServiceLocator.getSessionHandler().currentCoreSessionId == id })
        // A handled exception; it is expected later as the single entry of cd.nf.
        CrashReporting.reportException(IllegalStateException("handled"))
        APM.startFlow("Checkout")
        APM.endFlow("Checkout")
        OkHttpClient.Builder().addInterceptor(InstabugAPMOkhttpInterceptor()).build()
            .newCall(okhttp3.Request.Builder().url("http://localhost:${backend.port()}/app/cart").build()).execute().close()
        // A condition that never holds makes awaitCondition wait its full 1000 ms.
        SdkTestSupport.awaitCondition(1000) { false }
        Thread.sleep(3000) // the main thread is blocked: a fatal hang
        // (waiting with the main looper running, or the wait itself would be one more hang)
        assertTrue(SdkTestSupport.awaitCondition { backend.received("POST", "/crashes/fatal_hangs").isNotEmpty() })
        // Pause before stop, and wait for both UI trace and network log rows, so they are stored
        // before the session ends.
        activity.pause()
        assertTrue(SdkTestSupport.awaitCondition { rows("apm_ui_traces") > 0 && rows("apm_network_log") > 0 })
        activity.stop()

        // The message argument dumps every received request if the session never arrives.
        assertTrue(backend.received().toString(), SdkTestSupport.awaitCondition { sentSession(backend, id) != null })
        val session = sentSession(backend, id)!!
        assertEquals(1, session.getJSONObject("cd").getJSONArray("nf").length())
        // (on a loaded machine a slow step of the test's own main thread may count as one more)
        assertTrue(session.getJSONObject("cd").getJSONArray("fh").length() >= 1)
        // ad holds the APM data: ts/tl the flow traces, nts/nl the network logs, uis/uil the UI
        // traces.
        val apm = session.getJSONObject("ad")
        assertEquals("Checkout", apm.getJSONObject("ts").getJSONArray("tl").getJSONObject(0).getString("n"))
        assertTrue(apm.getJSONObject("nts").getJSONArray("nl").getJSONObject(0).getString("u").endsWith("/app/cart"))
        assertEquals(1, apm.getJSONObject("uis").getJSONArray("uil").length())
        // After the session is sent, its APM session row is removed from apm_session_table.
        assertTrue(SdkTestSupport.awaitCondition { rows("apm_session_table") == 0 })
    }

    @Test
    fun aSessionWhoseFlowStillRunsIsHeldBackUntilTheFlowEnds() {
        val backend = startWithApm()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        assertTrue(SdkTestSupport.awaitCondition { ServiceLocator.getSessionHandler().currentCoreSessionId == id })
        APM.startFlow("Checkout")
        // The flow row must be stored before the session ends, so the session ends with a flow
        // still running.
        assertTrue(SdkTestSupport.awaitCondition { rows("apm_flow") > 0 })
        activity.pause().stop()
        // Waits 1500 ms; during that time the ended session must not have been sent.
        SdkTestSupport.awaitCondition(1500) { false }
        assertNull(sentSession(backend, id))

        APM.endFlow("Checkout")
        // the next session's start releases the sessions held back
        Robolectric.buildActivity(Activity::class.java).setup()
        // The held session now goes out and carries the Checkout flow.
        assertTrue(SdkTestSupport.awaitCondition { sentSession(backend, id) != null })
        assertEquals("Checkout", sentSession(backend, id)!!.getJSONObject("ad").getJSONObject("ts").getJSONArray("tl").getJSONObject(0).getString("n"))
    }

    @Test
    fun underManualControlOnlyTheAppStartsAndEndsSessions() {
        val backend = startWith("""{"control_session_manually":true}""")
        // The manual control flag comes from the fetched config, so wait until the fetch has been
        // handled.
        assertTrue(SdkTestSupport.awaitCondition { ManualSessionControl.isManualSessionControlEnabled() })
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // With manual control on, foregrounding the app opens neither a core nor a v3 session.
        assertNull(InstabugCore.getRunningSession())
        assertNull(SessionManager.currentSession)

        // startSession opens both sessions before it returns, marking the v3 one as manual.
        Instabug.startSession()
        assertNotNull(InstabugCore.getRunningSession())
        assertTrue(SessionManager.currentSession!!.isManual)
        activity.pause().stop()
        assertNotNull("leaving the foreground does not end a manual session", SessionManager.currentSession)

        Instabug.endSession()
        assertNull(InstabugCore.getRunningSession())
        assertNull(SessionManager.currentSession)
        // awaitRequest returns null if no matching request arrives within 5000 ms.
        assertNotNull(backend.awaitRequest("POST", SessionManager.ENDPOINT, 5000))
    }

    @Test
    fun theAppsCallsAreIgnoredWithoutManualControl() {
        startWith("""{"control_session_manually":false}""")
        // With the flag off, startSession has no effect on either session.
        Instabug.startSession()
        assertNull(InstabugCore.getRunningSession())
        assertNull(SessionManager.currentSession)
    }

    @Test
    fun turningManualControlOnEndsTheRunningSession() {
        val backend = startWith("""{"control_session_manually":true}""")
        // The config arrives while the app is already in the foreground with an automatic session.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(SdkTestSupport.awaitCondition { ManualSessionControl.isManualSessionControlEnabled() })
        // The automatic session opened by setup ends once manual control turns on.
        assertTrue(SdkTestSupport.awaitCondition { InstabugCore.getRunningSession() == null })
        assertNull(SessionManager.currentSession)
        activity.pause().stop()
        backend.stop()
    }

    @Test
    fun aSessionNotSentIsKeptUntilAPartDeclaresItsDataReady() {
        // The empty sessions section still lets a session open, and stopping this backend before
        // the session ends keeps it from being sent.
        val down = startWith("{}")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        down.stop()
        activity.pause().stop()
        // Waits a full 1000 ms so the ended session settles in storage.
        SdkTestSupport.awaitCondition(1000) { false }

        // A second start without routes brings up a new backend; the unsent session must still be
        // stored for the last assertion to hold.
        val backend = SdkTestSupport.startSdk()
        // noneFilter marks no data as ready, so nothing may be posted in the 500 ms that follow.
        InstabugCore.notifyV3SessionDataReadiness(noneFilter)
        SdkTestSupport.awaitCondition(500) { false }
        assertTrue(backend.received("POST", SessionManager.ENDPOINT).isEmpty())
        // allFilter marks all data as ready, which releases the stored session to be posted.
        InstabugCore.notifyV3SessionDataReadiness(allFilter)
        assertTrue(backend.awaitRequest("POST", SessionManager.ENDPOINT, 5000)!!.body.contains(id))
    }
}
