/*
 * Exercises session replay monitoring. SessionReplayMonitor turns drops, logs, errors and
 * configuration codes into counters, and MonitoringDataStore writes them per session under an
 * sr-monitoring directory through an ordered executor; GarbageCollector and SessionMonitor decide
 * which session directories remain. The first test runs the whole SDK and checks that a session's
 * analytics are sent with it and then deleted. Most others build a store on a temporary root with
 * a throttler that runs at once, feed a monitor, flush the store and read analytics.txt back
 * through LogJsonMapper. The last tests cover the throttler, bitmap scaling and compression.
 */
package com.instabug.library.sessionreplay

import android.app.Activity
import android.graphics.Bitmap
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.SpansSelector
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.screenshot.subscribers.ScreenshotsAnalyticsEventBus
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessionreplay.bitmap.BitmapCompressor
import com.instabug.library.sessionreplay.bitmap.BitmapScaler
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigurations
import com.instabug.library.sessionreplay.di.SRMonitoringLocator
import com.instabug.library.sessionreplay.model.SessionReplayLog
import com.instabug.library.sessionreplay.monitoring.DataStore
import com.instabug.library.sessionreplay.monitoring.GarbageCollector
import com.instabug.library.sessionreplay.monitoring.LogJsonMapper
import com.instabug.library.sessionreplay.monitoring.MonitoringDataStore
import com.instabug.library.sessionreplay.monitoring.MonitoringDirectory
import com.instabug.library.sessionreplay.monitoring.MonitoringException
import com.instabug.library.sessionreplay.monitoring.SRAnalytics
import com.instabug.library.sessionreplay.monitoring.SRFeatureCodes
import com.instabug.library.sessionreplay.monitoring.SessionReplayMonitor
import com.instabug.library.sessionreplay.monitoring.SessionMonitor
import com.instabug.library.sessionreplay.configurations.SRConfigurationsProvider
import com.instabug.library.util.ScheduledTaskExecutor
import com.instabug.library.util.ThrottleTask
import com.instabug.library.util.Throttler
import com.instabug.library.util.threading.PoolProvider
import com.instabug.test.SdkTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionReplayMonitoringTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Holds one subdirectory per session id, each with its analytics.txt.
     */
    private fun monitoringDir() = File(DiskUtils.getInstabugInternalDirectory(context), "sr-monitoring")

    @Test
    fun aSessionsReplayAnalyticsAreWrittenToItsDirectoryAndSentWithIt() {
        val backend = SdkTestSupport.startSdk(
            """{"routes":[{"method":"GET","path":"/features","body":{"sessions":{"v3_enabled":true},
            "session_replay":{"enabled":true,"monitoring_metadata_enabled":true}}}]}"""
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val id = SessionManager.currentSession!!.id
        val analyticsFile = File(monitoringDir(), "$id/analytics.txt")
        // The file appears once monitoring has started for the new session.
        assertTrue(SdkTestSupport.awaitCondition { analyticsFile.exists() })

        // An error code posted on the screenshot analytics bus is stored as given.
        ScreenshotsAnalyticsEventBus.post(AnalyticsEvent.ErrorCodeEvent("560"))
        // A failure caused by a MonitoringException is stored as code 551, as the next wait shows.
        SRMonitoringLocator.monitor.onError(RuntimeException(MonitoringException(null)))
        assertTrue(SdkTestSupport.awaitCondition(8000) { analyticsFile.readText().contains("551") })
        val stored = JSONObject(analyticsFile.readText())
        assertEquals(id, stored.getString("session_id"))
        assertTrue(stored.getJSONArray("errors").toString().contains("560"))

        activity.pause().stop()
        // Collects the sessions of every sessions POST so far, flattening each request's ses
        // array.
        val sessions = { backend.received("POST", SessionManager.ENDPOINT).flatMap { r -> JSONObject(r.body).getJSONArray("ses").let { a -> (0 until a.length()).map(a::getJSONObject) } } }
        assertTrue(SdkTestSupport.awaitCondition { sessions().any { it.getString("id") == id } })
        val session = sessions().single { it.getString("id") == id }
        val errors = session.getJSONObject("sra").getJSONArray("e").toString()
        assertTrue(errors, errors.contains("551") && errors.contains("560"))
        // Once the session has been sent, its whole monitoring directory is removed.
        assertTrue("sent data is dropped", SdkTestSupport.awaitCondition { !analyticsFile.parentFile!!.exists() })
    }

    /**
     * Runs each task at once with its value and ignores the period, so writes happen without a
     * delay.
     */
    private val noThrottle = object : Throttler {
        override fun <T> throttle(task: ThrottleTask<T>, value: T, periodMillis: Long) = task(value)
    }

    /**
     * Builds a store rooted at the given directory and blocks until its directory is initialized,
     * so later calls find it ready.
     */
    private fun store(root: File): MonitoringDataStore {
        val factory = MonitoringDirectory.MonitoringDirectoryFactory({ context }, { root })
        return MonitoringDataStore(PoolProvider.getInstance().orderedExecutor, noThrottle, factory).also {
            it.initializeDirectory(factory() as Directory).get()
        }
    }

    /**
     * A retrieve with an empty span list selects no session; the tests call it only to wait until
     * the store has finished its queued work.
     */
    private fun flush(store: DataStore) = store.retrieve(com.instabug.library.sessionreplay.monitoring.AnalyticsFileReader(), SpansSelector(emptyList())).get()

    /**
     * Runs the given calls on a monitor for session s1 over a new temporary store, flushes, and
     * returns s1's analytics as JSON.
     */
    private fun analyticsOf(monitor: (SessionReplayMonitor) -> Unit): JSONObject {
        val root = Files.createTempDirectory("sr").toFile()
        val store = store(root)
        // Opens the s1 span that the monitor's writes go into.
        store.startSpan("s1")
        val loggingMonitor = SessionReplayMonitor(store, com.instabug.library.internal.servicelocator.CoreServiceLocator.sessionReplayConfig)
        loggingMonitor.startSession("s1")
        monitor(loggingMonitor)
        flush(store)
        val read = store.retrieve(com.instabug.library.sessionreplay.monitoring.AnalyticsFileReader(), SpansSelector(listOf("s1"))).get()
        // single fails unless exactly one record was read for s1.
        return LogJsonMapper().map(read.single()!!)
    }

    /**
     * A minimal log; only its type matters to the counters checked here.
     */
    private fun log(type: String) = object : SessionReplayLog {
        override val logType = type
        override val timestamp = 1L
        override fun getSrJsonRep() = JSONObject()
    }

    @Test
    fun dropFlagsCountScreenshotsAndTheirDropReasons() {
        val json = analyticsOf {
            it.onDrop(0)      // neither kept nor dropped: not counted
            it.onDrop(0x20)   // a kept screenshot
            it.onDrop(130)    // dropped for the screenshots' storage limit
            it.onDrop(131)    // dropped by sampling
            it.onDrop(129)    // dropped for the SDK's disk limit
        }
        // The zero flag is skipped, so st counts 4, and dd names each drop reason once, in an
        // order other than that of the calls.
        assertEquals(4, json.getInt("st"))
        assertEquals(1, json.getInt("sss"))
        assertEquals(1, json.getInt("s"))
        assertEquals("""["Sampling","DiskSize","ScreenshotsSize"]""", json.getJSONArray("dd").toString())
    }

    @Test
    fun logsAreCountedByTypeAndOnlyReplayErrorsAreRecorded() {
        val json = analyticsOf {
            it.onSessionLog(log("USER_STEP"), 0x20)
            it.onSessionLog(log("NETWORK_LOG"), 0x20)
            it.onSessionLog(log("IBG_LOG"), 130)
            it.onSessionLog(log("IBG_LOG"), 0)
            it.onError(IllegalStateException("not a replay failure"))
            it.onError(IllegalStateException(MonitoringException(null)))
        }
        // The IBG_LOG with flag 0 is not counted, so each type counts 1 and the total t is 3.
        assertEquals(1, json.getInt("ul"))
        assertEquals(1, json.getInt("nl"))
        assertEquals(1, json.getInt("il"))
        assertEquals(3, json.getInt("t"))
        assertEquals(1, json.getInt("ss"))
        // Only the exception caused by a MonitoringException leaves a code.
        assertEquals("""["551"]""", json.getJSONArray("e").toString())
    }

    @Test
    fun garbageCollectorDeletesOnlyDirectoriesOfSessionsNoLongerHeld() {
        val root = Files.createTempDirectory("sr").toFile()
        // Three session directories, each with an analytics file.
        listOf("held", "gone", "current").forEach { File(root, "sr-monitoring/$it/analytics.txt").apply { parentFile!!.mkdirs(); writeText("{}") } }
        val store = store(root)
        store.startSpan("current")
        // The cache holds only the held session and current is the open span, so only gone is
        // deleted.
        GarbageCollector(SessionCacheManager { listOf(IBGSession("held", 0, 0, false)) }, store).invoke()
        flush(store)
        assertEquals(setOf("held", "current"), File(root, "sr-monitoring").list()!!.toSet())
        // cleanse then removes every directory except the open span's, held included.
        store.cleanse().get()
        assertEquals(setOf("current"), File(root, "sr-monitoring").list()!!.toSet())
    }

    /**
     * A configuration provider with fixed answers; available is a var so one test can switch it
     * while it runs.
     */
    private class Configs(
        var available: Boolean = false,
        val networkLogsDisabled: Boolean = false,
        val sessionStorageLimited: Boolean = false,
        val reproScreenshotsAvailable: Boolean = true
    ) : SRConfigurationsProvider {
        override fun isMonitoringAvailable() = available
        override fun isScreenRecordingDisabled() = false
        override fun isNetworkLogsDisabled() = networkLogsDisabled
        override fun isUserStepsDisabled() = false
        override fun isScreenshotsDisabled() = false
        override fun isScreenshotsMetadataDisabled() = false
        override fun isSessionStorageLimited() = sessionStorageLimited
        override fun isScreenshotsStorageLimited() = false
        override fun isReproScreenshotsAvailable() = reproScreenshotsAvailable
        override fun isAggregateStorageLimited() = false
    }

    @Test
    fun configurationCodesNameThePartsThatAreDisabledOrLimited() {
        val configs = Configs(networkLogsDisabled = true, sessionStorageLimited = true, reproScreenshotsAvailable = false)
        // Disabled network logs, limited session storage and unavailable repro screenshots yield
        // one code each, three in all.
        val json = analyticsOf { it.onConfigurations(SRFeatureCodes(configs, false)) }
        val codes = json.getJSONArray("e").let { e -> (0 until e.length()).map(e::getString).toSet() }
        assertEquals(setOf("512", "532", "542"), codes)
    }

    @Test
    fun monitoringStartsWithTheSessionOnlyWhileAvailableAndShuttingDownDeletesItsData() {
        val root = Files.createTempDirectory("sr").toFile()
        val executor = PoolProvider.getInstance().orderedExecutor
        val factory = MonitoringDirectory.MonitoringDirectoryFactory({ context }, { root })
        val store = MonitoringDataStore(executor, noThrottle, factory)
        val configs = Configs()
        val loggingMonitor = SessionReplayMonitor(store, com.instabug.library.internal.servicelocator.CoreServiceLocator.sessionReplayConfig)
        val monitor = SessionMonitor(executor, loggingMonitor, store, factory, ScreenshotsAnalyticsEventBus, configs) {}
        // Drains the monitor's executor once and flushes the store twice, so work queued by
        // earlier work also finishes before the assertions.
        fun settle() { executor.submit("sr-monitor-exec") { }.get(); flush(store); flush(store) }
        val sessionDir = File(root, "sr-monitoring/s1")

        // Monitoring is unavailable, so starting a session creates no directory.
        monitor.onSessionStarted("s1")
        settle()
        assertFalse(sessionDir.exists())

        configs.available = true
        // Becoming available starts monitoring for the session already running.
        monitor.setAvailability(true)
        settle()
        assertTrue(File(sessionDir, "analytics.txt").exists())

        monitor.onError(MonitoringException(null))
        settle()
        assertTrue(File(sessionDir, "analytics.txt").readText().contains("551"))

        // Becoming unavailable deletes the session's stored data.
        monitor.setAvailability(false)
        settle()
        assertFalse(sessionDir.exists())
    }

    /**
     * Three calls within 100 ms collapse into one run with the last value, 3; after the 400 ms
     * sleep the period is over, so value 4 runs on its own.
     */
    @Test
    fun throttledTaskRunsOnceWithTheLatestValue() {
        val runs = mutableListOf<Int>()
        val task = ThrottleTask<Int> { synchronized(runs) { runs += it } }
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        val throttler = ScheduledTaskExecutor(scheduler)
        (1..3).forEach { throttler.throttle(task, it, 100) }
        Thread.sleep(400)
        throttler.throttle(task, 4, 50)
        // By default, a scheduled executor still runs already delayed tasks after shutdown, so the
        // run with 4 completes before termination.
        scheduler.shutdown(); scheduler.awaitTermination(2, TimeUnit.SECONDS)
        assertEquals(listOf(3, 4), runs)
    }

    @Test
    fun scalerQuartersLargeBitmapsButKeepsTheSmallerSideAtItsMinimum() {
        // 2000 x 4000 is quartered to 500 x 1000; quartering 800 x 1200 would give 200 x 300, so
        // it is halved to 400 x 600 instead, keeping the smaller side at 400.
        val scaler = BitmapScaler()
        scaler.process(Bitmap.createBitmap(2000, 4000, Bitmap.Config.ARGB_8888)).let {
            assertEquals(500, it.width); assertEquals(1000, it.height)
        }
        scaler.process(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)).let {
            assertEquals(400, it.width); assertEquals(600, it.height)
        }
    }

    @Test(expected = MonitoringException::class)
    fun compressingARecycledBitmapFailsAsAMonitoredError() {
        // Only screenshotQuality is supplied, set to 0.5.
        val compressor = BitmapCompressor(object : SessionReplayConfigurations { override val screenshotQuality = 0.5f })
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        compressor.encode(bitmap, out)
        // The first encode of a live bitmap writes bytes.
        assertFalse(out.size() == 0)
        bitmap.recycle()
        // Encoding the recycled bitmap must throw MonitoringException for the test to pass.
        compressor.encode(bitmap, out)
    }
}
