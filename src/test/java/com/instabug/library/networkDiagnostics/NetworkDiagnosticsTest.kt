/*
 * Tests daily network diagnostics. The SDK counts succeeded and failed requests per day and
 * reports the day's date, total and failed counts through Instabug.setNetworkDiagnosticsCallback.
 * Each test starts the SDK with network_diagnostics_callback on or off, waits for the features
 * fetch, clears cached counts and starts the controller. report() then drains the counting queue
 * and listens briefly for a callback. The cases cover real requests, the 70% failure threshold,
 * the backend switch, and counts cached on an earlier day.
 */
package com.instabug.library.networkDiagnostics

import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.networkDiagnostics.manager.NetworkDiagnosticsController
import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import com.instabug.library.networkDiagnostics.model.RequestStats
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.DateFormatter
import com.instabug.library.util.DateProvider
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsTest {

    /**
     * Set by the event-bus subscription once a FeaturesFetched event arrives.
     */
    private var fetched = false
    /**
     * Subscribes when the test instance is created, before the SDK starts, so the fetch event is
     * not missed; tearDown disposes of it.
     */
    private val subscription = IBGCoreEventSubscriber.subscribe { if (it is IBGSdkCoreEvent.FeaturesFetched) fetched = true }
    private val manager: NetworkDiagnosticsController get() = CoreServiceLocator.getNetworkDiagnosticsManager()

    @After
    fun tearDown() {
        subscription.dispose()
        SdkTestSupport.stop()
    }

    private fun startWithFeatures(enabled: Boolean) {
        val features = """{"network_diagnostics_callback":$enabled,"IN_APP_MESSAGING":false}""" // no chat sync among the counted requests
        SdkTestSupport.startSdk("""{"routes":[{"method":"GET","path":"/features","body":$features}]}""")
        val config = CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider()
        // Both the fetch flag and the config value are awaited, so the clear and start below act
        // on the fetched setting.
        assertTrue(SdkTestSupport.awaitCondition { fetched && config.networkDiagnosticsEnabled == enabled })
        // Counts are cleared before start, so each test counts from zero.
        manager.clearCache()
        manager.start()
    }

    /** The day's counts once all counting posted so far is done, or null if they are not reported. */
    private fun report(): Triple<String, Int, Int>? {
        // An empty task on the same "NetworkDiagnostics" queue is awaited with get(), so counts
        // posted earlier on that queue are handled first.
        CoreServiceLocator.getOrderedExecutor().submit("NetworkDiagnostics") { }.get()
        var reported: Triple<String, Int, Int>? = null
        Instabug.setNetworkDiagnosticsCallback { date, total, failed -> reported = Triple(date, total, failed) }
        // Waits up to 500 ms; if no callback comes, reported stays null, which the tests read as
        // not reported.
        SdkTestSupport.awaitCondition(500) { reported != null }
        return reported
    }

    /**
     * Runs a real POST on the calling thread; the callbacks ignore the outcome because only the
     * counts matter.
     */
    private fun request(endpoint: String) = NetworkManager().doRequestOnSameThread(
        1, Request.Builder().method("POST").endpoint(endpoint).build(),
        object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {}
            override fun onFailed(error: Throwable?) {}
        })

    @Test
    fun theSdkRequestsAreCountedAndADayOfMostlyFailuresIsReported() {
        startWithFeatures(true)
        repeat(2) { request("/probe") }
        // Stopping the stub backend mid-test makes the next eight requests fail.
        SdkTestSupport.stop() // no backend: the next requests fail
        repeat(8) { request("/probe") }

        val (date, total, failed) = report()!!
        assertEquals(DateFormatter.format(DateProvider.currentDate(), "dd-MM-yyyy"), date)
        // The bounds use >= because the SDK's own requests are counted as well.
        assertTrue("failed $failed of $total", failed >= 8 && total >= failed + 2)
    }

    @Test
    fun reportingStartsAtSeventyPercentOfFailures() {
        startWithFeatures(true)
        repeat(3) { manager.onRequestSucceeded() }
        repeat(6) { manager.onRequestFailed() }
        // 3 successes and 6 failures: 6 of 9 is about 67%, below the threshold, so there is no
        // callback.
        assertNull(report())
        manager.onRequestFailed()
        // One more failure gives 7 of 10, exactly 70%, which is reported as total 10 and failed 7.
        assertEquals(10 to 7, report()!!.let { it.second to it.third })
    }

    @Test
    fun switchedOffByTheBackendNothingIsCounted() {
        startWithFeatures(false)
        // With the feature off, the failures produce no report.
        repeat(3) { manager.onRequestFailed() }
        assertNull(report())
    }

    @Test
    fun countsCachedOnAnEarlierDayAreNotReportedToday() {
        startWithFeatures(true)
        // 86,400,000 ms is one day, so the saved stats are dated yesterday.
        val yesterday = DateProvider.currentDate() - 86_400_000L
        CoreServiceLocator.getNetworkDiagnosticsCachingManager()
            .saveDiagnostics(NetworkDiagnosticsWrapper(RequestStats(yesterday, 0, 9), RequestStats()))
        // Starting again picks up the cache, but the stats are dated yesterday, so nothing is
        // reported today.
        manager.start()
        assertNull(report())
    }
}
