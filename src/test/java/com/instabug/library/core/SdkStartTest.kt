package com.instabug.library.core

import android.app.Activity
import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.test.SdkTestSupport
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
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    private val events = CopyOnWriteArrayList<IBGSdkCoreEvent>()
    /**
     * Subscribed when the test instance is made, before the SDK starts, so start-up events are
     * captured.
     */
    private val subscription = IBGCoreEventSubscriber.subscribe { events += it }

    @After
    fun tearDown() {
        subscription.dispose()
        SdkTestSupport.stop()
    }

    @Test
    fun startFetchesFeaturesAndRunsSessionsWithTheActivities() {
        // The backend turns IN_APP_MESSAGING off; features it does not name keep their defaults.
        val features = """{"IN_APP_MESSAGING":false,"crashes":{"enabled":true}}"""
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""")
        assertTrue(Instabug.isBuilt())
        assertNotNull(DatabaseManager.getInstance().openDatabase())
        val plugins = PluginsManager.getPlugins().map { it.javaClass.simpleName }
        assertTrue(plugins.containsAll(listOf("BugPlugin", "SurveyPlugin", "FeaturesRequestPlugin")))
        assertNotNull(backend.awaitRequest("GET", "/features", 5000))
        // The fetched event carries the exact JSON the backend sent.
        assertTrue(SdkTestSupport.awaitCondition { IBGSdkCoreEvent.FeaturesFetched(features) in events })
        assertTrue(IBGSdkCoreEvent.NetworkActivated in events)
        assertEquals(Feature.State.DISABLED, InstabugCore.getFeatureState("IN_APP_MESSAGING"))
        // CUSTOM_FONT is absent from the answer, so it stays enabled.
        assertEquals(Feature.State.ENABLED, InstabugCore.getFeatureState("CUSTOM_FONT"))

        val appStates = CopyOnWriteArrayList<AppStateEvent>()
        val appStateSubscription = AppStateEventBus.subscribe { appStates += it }
        // No session exists until an activity comes to the foreground.
        assertNull(InstabugCore.getRunningSession())
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertNotNull(InstabugCore.getRunningSession())
        assertTrue(InstabugCore.isAppOnForeground())
        assertTrue(IBGSdkCoreEvent.Session.SessionStarted in events)
        // Pausing and stopping the only activity sends the app to the background and ends the
        // session.
        activity.pause().stop()
        assertNull(InstabugCore.getRunningSession())
        assertTrue(IBGSdkCoreEvent.Session.SessionFinished in events)
        // The first two app-state events are foreground, then background.
        assertTrue(appStates[0] is AppStateEvent.ForegroundAppStateEvent && appStates[1] is AppStateEvent.BackgroundAppStateEvent)
        appStateSubscription.dispose()
    }

    @Test
    fun aDisabledSdkStartsNoSessionAndKeepsTheLastConfigForTheNextStart() {
        val backend = SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":{"REPLIES":false}}]}""")
        assertTrue(SdkTestSupport.awaitCondition { !InstabugCore.isFeatureAvailable("REPLIES") })
        // With the SDK disabled, a new activity starts no session and features read as not
        // enabled.
        Instabug.setEnabled(false)
        Robolectric.buildActivity(Activity::class.java).setup()
        assertNull(InstabugCore.getRunningSession())
        assertFalse(InstabugCore.isFeatureEnabled("CUSTOM_FONT"))
        backend.stop()

        // Next start, without a backend: the stored config still applies, and the SDK is on again.
        SdkTestSupport.stop()
        // Builds directly instead of through startSdk, so no backend is running.
        Instabug.Builder(SdkTestSupport.application(), "test-token").build()
        // REPLIES stays unavailable because of the config stored by the last start.
        assertFalse(InstabugCore.isFeatureAvailable("REPLIES"))
        assertTrue(InstabugCore.isLastSDKStateEnabled(SdkTestSupport.application()))
    }
}
