/*
 * Drives the SDK from a cold start with app launches, UI traces and traces enabled, runs one app
 * flow with an attribute, and checks both the database rows and the APM session posted to the
 * backend. start() must run first. It pauses the choreographer and starts the SDK against a
 * backend that serves the features payload. It then records the build time and opens an activity
 * so that a session begins. sentSession() stops that activity, which leads to the upload, and
 * returns the first entry of the posted "ses" array for the flow and launch checks.
 */
package com.instabug.apm.appflow

import android.app.Activity
import com.instabug.apm.APM
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** App flows and app launches from the start, through to the APM session sent to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppFlowStartTest {

    /**
     * Body served by the backend's /features route: APM and every part this test reads are
     * enabled, with a sync interval of 0.
     */
    private val features = """{"apm":{"enabled":true,"sync_interval":0,
        "cold_app_launches":{"enabled":true},"hot_app_launches":{"enabled":true},"warm_app_launches":{"enabled":true},
        "ui":{"enabled":true},"traces":{"enabled":true,"attributes_enabled":true}}}"""

    private var activity: ActivityController<Activity>? = null
    /**
     * Wall-clock time in microseconds, taken just after startSdk returns; it is the upper bound
     * for the cold launch's recorded creation stage.
     */
    private var builtMicros = 0L

    /**
     * Returns the backend that startSdk gives back; setPaused's result is ignored by let. The last
     * wait holds until the activity's setup has opened an APM session.
     */
    private fun start() = ShadowChoreographer.setPaused(true).let {
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""").also {
            builtMicros = System.currentTimeMillis() * 1000
            assertTrue(awaitCondition { ServiceLocator.getApmConfigurationProvider().isAPMEnabled })
            Thread.sleep(20) // the Application's creation goes on after the SDK's build
            activity = Robolectric.buildActivity(Activity::class.java).setup()
            assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        }
    }

    /**
     * Reads every row of a table with each column as a string, so integer flags come back as text
     * such as "1"; the query result is asserted non-null with !!.
     */
    private fun rows(table: String): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
        }

    private fun sentSession(backend: com.instabug.stubs.backend.BackendStandIn): JSONObject {
        // Pausing and stopping the only activity is what the upload waits on here; the controller
        // is cleared so tearDown does not stop it a second time.
        activity?.pause()?.stop().also { activity = null }
        val request = backend.awaitRequest("POST", "/apm/v1/sessions", 5000)
        assertNotNull(request)
        return JSONObject(request!!.body).getJSONArray("ses").getJSONObject(0)
    }

    @After
    fun tearDown() {
        // runCatching keeps a failing pause or stop from skipping SdkTestSupport.stop().
        activity?.let { runCatching { it.pause().stop() } }
        SdkTestSupport.stop()
    }

    // statics outlive a test within the class: only the class's one test sees the process's cold launch
    @Test
    fun coldLaunchAndAFlowWithAnAttributeAreStoredAndSentWithTheSession() {
        // Taken before the SDK starts, so the launch stage must fall between this value and
        // builtMicros.
        val startMicros = System.currentTimeMillis() * 1000
        val backend = start()
        // Started with surrounding spaces but later addressed and asserted as "Checkout", so the
        // name is trimmed before it is stored and matched.
        APM.startFlow("  Checkout ")
        APM.setFlowAttribute("Checkout", "cart", "3 items")
        APM.endFlow("Checkout")
        // Storage is asynchronous: this waits until the flow is ended and the attribute and launch
        // rows exist, so single() below sees exactly one row per table.
        assertTrue(awaitCondition { rows("apm_flow").any { it["is_ended"] == "1" } && rows("apm_flow_attribute").isNotEmpty() && rows("apm_app_launch_table").isNotEmpty() })
        assertEquals("Checkout", rows("apm_flow").single()["name"])
        assertEquals("cart", rows("apm_flow_attribute").single()["key"])
        assertEquals("cold", rows("apm_app_launch_table").single()["type"])
        val session = sentSession(backend)
        // The flow is read as the first entry of ts.tl, with its attributes under "att"; the
        // launch as the first entry of ls.ll.
        val flow = session.getJSONObject("ts").getJSONArray("tl").getJSONObject(0)
        assertEquals("Checkout", flow.getString("n"))
        assertEquals("3 items", flow.getJSONObject("att").getString("cart"))
        val launch = session.getJSONObject("ls").getJSONArray("ll").getJSONObject(0)
        assertEquals("cold", launch.getString("t"))
        // the app's creation stage starts at the SDK's build
        assertTrue(launch.toString(), launch.getJSONObject("stgs").getLong("ap_on_c_mus_st") in startMicros..builtMicros)
    }
}
