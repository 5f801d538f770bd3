/*
 * Drives the example app through a Robolectric test against a local backend and prints what the
 * SDK did at each step. The class setup starts the backend, points the SDK's network layer at it
 * and records each feature-config payload from the core event bus. The test opens the main screen,
 * waits for the config, opens a feature request's details, waits for its comments, votes and waits
 * for the like request. It then destroys every screen so the app goes to the background, and waits
 * for the APM sessions POST. Every wait goes through await, which moves the paused main looper one
 * frame at a time.
 */
package com.example.app

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.instabug.featuresrequest.models.FeatureRequest
import com.instabug.featuresrequest.ui.FeaturesRequestActivity
import com.instabug.library.R
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.stubs.backend.BackendStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * Runs the example app in Robolectric (the host here) against the backend stand-in, and prints what
 * the SDK started: `mvn -B test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {

    /**
     * Class-wide state shared by setup, teardown and the test; startBackend must run before run
     * reads either field.
     */
    companion object {
        private lateinit var backend: BackendStandIn
        /**
         * Holds the response of each FeaturesFetched event in arrival order; run waits until the
         * first one is here.
         */
        private val fetched = mutableListOf<String>()

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = BackendStandIn(File("example/backend-data.json")).start()
            NetworkManager.setBaseUrl(backend.baseUrl())
            // The subscriber keeps only FeaturesFetched events, so other core events leave the
            // list unchanged.
            IBGCoreEventSubscriber.subscribe { if (it is IBGSdkCoreEvent.FeaturesFetched) fetched += it.response }
            println("Backend stand-in at ${backend.baseUrl()}")
            // APM follows every frame; Robolectric's own vsync would give the next one at once, forever
            ShadowChoreographer.setPaused(true)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    @Test
    fun run() {
        println("SDK built: ${Instabug.isBuilt()}, enabled: ${Instabug.isEnabled()}")
        println("Plugins started: ${PluginsManager.getPlugins().map { it.javaClass.simpleName }}")
        // setup takes the activity through create, start and resume, so the app has a screen in
        // front before the session is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("Session running: ${InstabugCore.getRunningSession()?.id}")
        await { fetched.isNotEmpty() }
        println("Feature config arrived: ${fetched.firstOrNull()}")
        // The id 1 given here is the id in the like path awaited below.
        val feature = FeatureRequest(1, "Dark mode", "A dark theme", 3, false, false)
        val details = Robolectric.buildActivity(FeaturesRequestActivity::class.java, FeaturesRequestActivity.getIntent(activity.get(), feature)).setup()
        val comments = details.get().requireViewById<LinearLayout>(R.id.ib_fr_comments_layout)
        await { comments.childCount > 0 }
        // Each child is cast to TextView, so a child of another type throws ClassCastException.
        println("Feature details timeline: ${(0 until comments.childCount).map { (comments.getChildAt(it) as TextView).text }}")
        details.get().requireViewById<TextView>(R.id.ib_fr_btn_vote).performClick()
        await { backend.received("POST", "/feature_reqs/1/like").isNotEmpty() }
        details.pause().stop().destroy()
        // the app shows its main screen again, now under the fetched APM config, and leaves it
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        activity.pause().stop().destroy()
        println("App in background, session running: ${InstabugCore.getRunningSession()?.id}")
        await { backend.received("POST", "/apm/v1/sessions").isNotEmpty() }
        // Each request body is parsed as JSON and its ses array taken; a body without that array
        // throws JSONException.
        val apmSessions = backend.received("POST", "/apm/v1/sessions").map { org.json.JSONObject(it.body).getJSONArray("ses") }
        // optJSONObject yields null for entries without uis, and mapNotNull drops those.
        println("UI traces sent with the APM session: ${apmSessions.flatMap { s -> (0 until s.length()).mapNotNull { s.getJSONObject(it).optJSONObject("uis") } }}")
        println("Backend received:")
        backend.received().forEach { println("  ${it.method} ${it.path}") }
    }

    /**
     * Polls until the condition holds or 10 seconds pass, then returns either way without failing,
     * so a missed wait shows only in the printed output.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // a frame at a time, as a device's frames do: the paused Choreographer runs a frame only as the clock moves
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The real-time sleep gives other threads time to work between frames.
            Thread.sleep(20)
        }
    }
}
