/*
 * Robolectric tests of APM as a whole, enabled through a fetched features config. An activity's
 * APM session must be stored and posted, feature flags must be sent as each session's experiments,
 * a resumed activity must yield an automatic UI trace, and custom trace names must be trimmed and
 * cut. `start` pauses the choreographer, starts the SDK, checks that the APM plugin is registered
 * and waits until APM is enabled. `launch` records each activity controller so `tearDown` can
 * pause and stop any the test left open; tests that close an activity themselves remove it from
 * that list.
 */
package com.instabug.apm

import android.app.Activity
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.model.IBGFeatureFlag
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
import com.instabug.test.SdkTestSupport.awaitCondition
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ApmStartTest {

    /**
     * Turns on app launches, UI traces with hangs and screen loading, custom traces with
     * attributes, network and experiments. The sync interval is 0.
     */
    private val features = """{"apm":{"enabled":true,"sync_interval":0,
        "cold_app_launches":{"enabled":true},"hot_app_launches":{"enabled":true},"warm_app_launches":{"enabled":true},
        "ui":{"enabled":true,"ui_hangs_enabled":true,"screen_loading":{"enabled":true}},
        "traces":{"enabled":true,"attributes_enabled":true},
        "network":{"enabled":true,"keyword_sanitization_enabled":true},"experiments":{"enabled":true}}}"""

    // UI hangs follow the frames; paused, the choreographer gives frames only when asked
    private fun start() = ShadowChoreographer.setPaused(true).let { SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""").also {
        assertTrue(PluginsManager.getPlugins().any { it is APMPlugin })
        assertTrue(awaitCondition { ServiceLocator.getApmConfigurationProvider().isAPMEnabled })
    } }

    /**
     * `where` and `args` go to the query as selection and arguments; with no args,
     * `arrayOf(*args)` is an empty array.
     */
    private fun rows(table: String, where: String? = null, vararg args: String): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().query(table, null, where, arrayOf(*args), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) } else null }.toList()
        }

    private val launched = mutableListOf<org.robolectric.android.controller.ActivityController<Activity>>()
    private fun launch() = Robolectric.buildActivity(Activity::class.java).setup().also { launched += it }

    @After
    fun tearDown() {
        // `runCatching` keeps one controller that fails to pause or stop from ending the teardown
        // before the SDK is stopped.
        launched.forEach { runCatching { it.pause().stop() } }
        SdkTestSupport.stop()
        // as in a new process, APM waits for the next fetched config
        ServiceLocator.getApmConfigurationProvider().setAPMFeatureAvailability(false)
    }

    @Test
    fun apmSessionOfAnActivityIsStoredAndSyncedWhenItsCoreSessionFinishes() {
        val backend = start()
        val activity = launch()
        assertTrue(awaitCondition { rows("apm_session_table").isNotEmpty() })
        // The controller is removed from `launched` so `tearDown` does not pause it a second time.
        activity.pause().stop().also { launched -= it }
        val request = backend.awaitRequest("POST", "/apm/v1/sessions", 5000)
        assertNotNull(request)
        val sessions = org.json.JSONObject(request!!.body).getJSONArray("ses")
        assertEquals(1, sessions.length())
        // "sid" is the key the experiments test below uses to find a session by its core session
        // id.
        assertTrue(sessions.getJSONObject(0).toString(), sessions.getJSONObject(0).has("sid"))
    }

    @Test
    fun featureFlagsSetBeforeASessionOrAddedDuringItAreSentOnceAsItsExperiments() {
        val backend = start()
        // as an app does in Application.onCreate, right after building the SDK
        Instabug.addFeatureFlags(listOf(IBGFeatureFlag("checkout", "v2"), IBGFeatureFlag("dark_mode")))
        // Opens one activity, records its APM session and core session id, and runs `during`. It
        // waits until the session has `flags` experiments, ends the activity, waits for the posted
        // session whose "sid" is that core id, and returns its experiments sorted.
        fun session(flags: Int, during: () -> Unit = {}): List<String> {
            val activity = launch()
            assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
            val session = ServiceLocator.getSessionHandler().currentSession!!
            val coreId = ServiceLocator.getSessionHandler().currentCoreSessionId
            during()
            assertTrue(awaitCondition { ServiceLocator.getExperimentHandler().getSessionExperimentsAsync(session.id).size == flags })
            activity.pause().stop().also { launched -= it }
            lateinit var sent: org.json.JSONObject
            assertTrue(awaitCondition {
                backend.received("POST", "/apm/v1/sessions").flatMap { org.json.JSONObject(it.body).getJSONArray("ses").let { ses -> List(ses.length(), ses::getJSONObject) } }
                    .firstOrNull { it.getString("sid") == coreId }?.also { sent = it } != null
            })
            val experiments = sent.getJSONObject("exp").getJSONArray("expl")
            return List(experiments.length(), experiments::getString).sorted()
        }
        // A flag with a variant is sent as "name -> variant" and one without as its bare name;
        // sorting makes the order fixed.
        assertEquals(listOf("checkout -> v2", "dark_mode"), session(2))
        val all = listOf("beta", "checkout -> v2", "dark_mode")
        // "beta", added while the second session runs, joins that session, and the third session
        // still gets all three flags.
        assertEquals(all, session(3) { Instabug.addFeatureFlags(listOf(IBGFeatureFlag("beta"))) })
        assertEquals(all, session(3))
    }

    @Test
    fun resumedThenPausedActivityStoresAnAutomaticUiTrace() {
        start()
        // the APM session of the started activity is open before the trace begins at its resume
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        // Waits until APM's core session id equals the running core session's id, so the trace
        // started at resume belongs to that session.
        assertTrue(awaitCondition {
            ServiceLocator.getSessionHandler().currentCoreSessionId == com.instabug.library.core.InstabugCore.getRunningSession()?.id
        })
        activity.postCreate(null).resume().visible()
        activity.pause().stop()
        assertTrue(rows("apm_session_table").toString(), awaitCondition { rows("apm_ui_traces").isNotEmpty() })
        val trace = rows("apm_ui_traces").single()
        // Some column of the trace is expected to hold "Activity", the class launched here.
        assertTrue(trace.toString(), trace.values.any { it == "Activity" })
    }

    @Test
    fun customUiTraceIsStoredTrimmedAndAnEmptyNameStartsNone() {
        start()
        val activity = launch()
        assertTrue(awaitCondition { ServiceLocator.getSessionHandler().currentSession != null })
        // A name of only spaces starts no trace, so only the trace after it is expected as a
        // user-defined row.
        APM.startUITrace("   ")
        APM.endUITrace()
        // After trimming, the name is "Cart" plus 200 characters, 204 in all. It is stored cut to
        // 150: "Cart" plus 146 "x".
        APM.startUITrace("  Cart${"x".repeat(200)}")
        APM.endUITrace()
        assertTrue(awaitCondition { rows("apm_ui_traces", "user_defined = ?", "1").isNotEmpty() })
        val trace = rows("apm_ui_traces", "user_defined = ?", "1").single()
        assertEquals("Cart" + "x".repeat(146), trace["name"])
    }
}
