package com.instabug.library.sessionV3

import android.app.Activity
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

@RunWith(RobolectricTestRunner::class)
class SessionsTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    private fun startWith(sessions: String) =
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"sessions":$sessions}}]}""")

    @Test
    fun aFinishedSessionIsSentWithItsDuration() {
        val backend = startWith("""{"v3_enabled":true}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        assertFalse(SessionManager.currentSession!!.isManual)
        activity.pause().stop()
        assertNull(SessionManager.currentSession)

        assertTrue(SdkTestSupport.awaitCondition { backend.received("POST", SessionManager.ENDPOINT).any { it.body.contains(id) } })
        val sent = JSONObject(backend.received("POST", SessionManager.ENDPOINT).first { it.body.contains(id) }.body).getJSONArray("ses")
        val session = (0 until sent.length()).map { sent.getJSONObject(it) }.single { it.getString("id") == id }
        assertTrue(session.getLong("d") >= 0)
        val stats = session.getJSONObject("stats")
        assertEquals("portrait", stats.getJSONObject("orientation").getString("orientation"))
        assertTrue(stats.getJSONObject("memory").getLong("total") >= 0)
        assertTrue(stats.has("battery") && stats.has("network") && stats.has("storage"))
    }

    @Test
    fun underManualControlOnlyTheAppStartsAndEndsSessions() {
        val backend = startWith("""{"control_session_manually":true}""")
        assertTrue(SdkTestSupport.awaitCondition { ManualSessionControl.isManualSessionControlEnabled() })
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertNull(InstabugCore.getRunningSession())
        assertNull(SessionManager.currentSession)

        Instabug.startSession()
        assertNotNull(InstabugCore.getRunningSession())
        assertTrue(SessionManager.currentSession!!.isManual)
        activity.pause().stop()
        assertNotNull("leaving the foreground does not end a manual session", SessionManager.currentSession)

        Instabug.endSession()
        assertNull(InstabugCore.getRunningSession())
        assertNull(SessionManager.currentSession)
        assertNotNull(backend.awaitRequest("POST", SessionManager.ENDPOINT, 5000))
    }

    @Test
    fun theAppsCallsAreIgnoredWithoutManualControl() {
        startWith("""{"control_session_manually":false}""")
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
        assertTrue(SdkTestSupport.awaitCondition { InstabugCore.getRunningSession() == null })
        assertNull(SessionManager.currentSession)
        activity.pause().stop()
        backend.stop()
    }

    @Test
    fun aSessionNotSentIsKeptUntilAPartDeclaresItsDataReady() {
        val down = startWith("{}")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        down.stop()
        activity.pause().stop()
        SdkTestSupport.awaitCondition(1000) { false }

        val backend = SdkTestSupport.startSdk()
        InstabugCore.notifyV3SessionDataReadiness(noneFilter)
        SdkTestSupport.awaitCondition(500) { false }
        assertTrue(backend.received("POST", SessionManager.ENDPOINT).isEmpty())
        InstabugCore.notifyV3SessionDataReadiness(allFilter)
        assertTrue(backend.awaitRequest("POST", SessionManager.ENDPOINT, 5000)!!.body.contains(id))
    }
}
