/*
 * Tracks success and failure counts of network requests in an in-memory wrapper, persists it
 * through the cache, and reports the failure rate to a callback. Request events and non-crashed
 * session ends are posted to the ordered executor, where the counters are updated. Each update
 * either dumps to cache once five requests have built up or restarts a ten-second timer whose
 * firing is posted back to the same executor. start must run first, because until it loads the
 * cached wrapper with the feature enabled, the wrapper stays null and request events change
 * nothing. deliverDiagnostics reads the primary stats and calls back on the main thread when
 * failures reach 70%.
 */
package com.instabug.library.networkDiagnostics.manager

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.networkDiagnostics.caching.NetworkDiagnosticsCache
import com.instabug.library.networkDiagnostics.configuration.NetworkDiagnosticsConfigurationProvider
import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsCallback
import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import com.instabug.library.networkDiagnostics.model.RequestStats
import com.instabug.library.networkDiagnostics.model.totalRequests
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.DateFormatter
import com.instabug.library.util.DateProvider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Manages the collection and processing of network diagnostics.
 *
 * This class is responsible for:
 * - Tracking failed and succeeded network requests.
 * - Storing network diagnostics to a cache at defined intervals.
 * - Handling diagnostics data in response to SDK core events (e.g., session ended).
 * - Scheduling periodic dumps of diagnostics to the cache.
 * - Invoking a callback with diagnostics data when conditions are met.
 *
 * @property executor Executor service for running background tasks.
 * @property configurationProvider Provider to check if network diagnostics callback is enabled.
 * @property cache Cache for storing and retrieving network diagnostics data.
 * @property scheduledExecutor Scheduler for periodic tasks such as timed diagnostics dumps.
 * @property mainThreadExecutor Executor for tasks that must run on the main thread.
 */
internal class NetworkDiagnosticsManager(
    private val executor: OrderedExecutorService,
    private val configurationProvider: NetworkDiagnosticsConfigurationProvider,
    private val cache: NetworkDiagnosticsCache,
    private val scheduledExecutor: ScheduledExecutorService,
    private val mainThreadExecutor: Executor
) : NetworkDiagnosticsController {

    /** Interval in milliseconds for periodic dumping of diagnostics to cache. */
    private val timedDumpInterval = TimeUnit.SECONDS.toMillis(10)

    /** Number of processed requests after which diagnostics are dumped to cache. */
    private val requestCountThreshold = 5

    /** Defines the failure ratio threshold (70%) at which diagnostics are delivered. */
    private val lossThresholdPercentage = 0.7f

    /** Current network diagnostics data being tracked. */
    private var currentDiagnostics: NetworkDiagnosticsWrapper? = null

    /** Count of total processed requests (both failed and successful). */
    private var requestCount = 0

    /** Reference to the scheduled task for timed dumping. */
    private var scheduledDumpFuture: ScheduledFuture<*>? = null

    /** Subscription reference for SDK core events. */
    private var eventSubscription: IBGDisposable? = null

    //-----------------------------------------------------------------------------------------------
    // Lifecycle methods
    //-----------------------------------------------------------------------------------------------

    override fun start() {
        // Loading runs on the same executor as the counter updates, which keeps the cache read off
        // the caller's thread.
        runOnExecutor { loadCachedDiagnostics() }
    }

    //-----------------------------------------------------------------------------------------------
    // Diagnostics methods
    //-----------------------------------------------------------------------------------------------

    override fun onRequestFailed() {
        // This only posts the update; the enabled and null checks happen later on the executor, so
        // events arriving while the wrapper is still null are dropped.
        runOnExecutor { incrementFailedRequests() }
    }

    override fun onRequestSucceeded() {
        runOnExecutor { incrementSucceededRequests() }
    }

    /**
     * Handles the given [IBGSdkCoreEvent] by performing actions based on the event type.
     *
     * @param event The [IBGSdkCoreEvent] to handle.
     */
    private fun handleSDKCoreEvents(event: IBGSdkCoreEvent) {
        // Only the V3 session-finished event is handled; every other core event is ignored.
        if (event == IBGSdkCoreEvent.V3Session.V3SessionFinished) {
            // The crashed-session flag is read from SettingsManager at event time and decides
            // whether the dump runs immediately or is queued.
            onSessionEnded(SettingsManager.getInstance().isCrashedSession)
        }
    }

    /**
     * Increments the count of failed requests if network diagnostics is enabled.
     */
    private fun incrementFailedRequests() {
        if (configurationProvider.networkDiagnosticsEnabled
            && currentDiagnostics != null) {
            // requestCount counts requests since the last dump, not a lifetime total; dumpToCache
            // resets it.
            requestCount++
            currentDiagnostics = currentDiagnostics?.copy(
                primaryStats = currentDiagnostics!!.primaryStats.copy(
                    failedRequests = currentDiagnostics!!.primaryStats.failedRequests + 1
                )
            )
            InstabugSDKLogger.d(
                "IBG-Core",
                "ND: Number of failed requests increased: ${currentDiagnostics?.primaryStats}"
            )
            checkThreshold()
        }
    }

    /**
     * Increments the count of succeeded requests if network diagnostics is enabled.
     */
    private fun incrementSucceededRequests() {
        if (configurationProvider.networkDiagnosticsEnabled
            && currentDiagnostics != null) {
            requestCount++
            currentDiagnostics = currentDiagnostics?.copy(
                primaryStats = currentDiagnostics!!.primaryStats.copy(
                    succeededRequests = currentDiagnostics!!.primaryStats.succeededRequests + 1
                )
            )
            InstabugSDKLogger.d(
                "IBG-Core",
                "ND: Number of succeeded requests increased: ${currentDiagnostics?.primaryStats}"
            )
            checkThreshold()
        }
    }

    /**
     * Checks if the request threshold has been met and either saves the diagnostics to cache or schedules a timed dump.
     */
    private fun checkThreshold() {
        // Any pending timer is cancelled first, so the timer measures quiet time since the latest
        // request: three requests followed by silence give one dump ten seconds after the third.
        cancelScheduledDump()
        // With a threshold of 5, the fifth request since the last dump saves immediately and
        // resets the count, and no new timer is scheduled.
        if (requestCount >= requestCountThreshold) {
            InstabugSDKLogger.v("IBG-Core", "Request count threshold reached. Dumping network diagnostics to cache")
            InstabugSDKLogger.d("IBG-Core", "ND: $currentDiagnostics")
            dumpToCache()
        } else {
            // Below the threshold, a fresh ten-second dump replaces the cancelled one.
            scheduleTimedDump()
        }
    }

    /**
     * Saves the current diagnostics data to cache and resets the request count if there are requests to save.
     */
    private fun dumpToCache() {
        // Skips the write when nothing was counted since the last dump, for example a session end
        // right after a threshold dump.
        if (requestCount > 0) {
            currentDiagnostics?.let {
                cache.saveDiagnostics(it)
                resetRequestCount()
            }
        }
    }

    /**
     * Resets the current diagnostics if the primary stats date does not match today's date.
     */
    private fun resetStaleDate() {
        val currentDiagnosticsTemp = currentDiagnostics
        // Compares the primary stats date with today's date from DateProvider. On a mismatch,
        // such as data cached on an earlier day and loaded today, a new primary stats starts and
        // the secondary stats are kept.
        if (currentDiagnosticsTemp != null
            && currentDiagnosticsTemp.primaryStats.date != DateProvider.Companion.currentDate()) {
            currentDiagnostics = NetworkDiagnosticsWrapper(
                RequestStats(),
                currentDiagnosticsTemp.secondaryStats
            )
        }
    }

    /**
     * Resets the request count to zero.
     */
    private fun resetRequestCount() {
        requestCount = 0
    }

    /**
     * Schedules a timed task to dump the diagnostics to cache after a specified interval.
     */
    fun scheduleTimedDump() {
        // The task runs on the scheduler's thread, so it only posts the real dump back to the
        // executor. The future is kept so the next request or session end can cancel it.
        scheduledDumpFuture = scheduledExecutor.schedule(
            { onScheduledDumpFired() },
            timedDumpInterval,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Subscribes to SDK core events to monitor session end events.
     */
    fun subscribeToSdkEvents() {
        eventSubscription = IBGCoreEventSubscriber.subscribe(::handleSDKCoreEvents)
    }

    /**
     * Loads diagnostics from cache if the diagnostics callback feature is enabled.
     * Subscribes to SDK events and ensures the diagnostics are not stale.
     */
    private fun loadCachedDiagnostics() {
        // With the feature disabled, the wrapper stays null and no subscription is made, so all
        // later request events do nothing.
        if (configurationProvider.networkDiagnosticsEnabled) {
            InstabugSDKLogger.v("IBG-Core", "Loading cached network diagnostics")
            // Replaces the in-memory wrapper wholesale; the cache supplies fresh stats when
            // nothing usable is stored.
            currentDiagnostics = cache.loadDiagnostics()
            // Session-end events arrive only through this subscription, which is made only when
            // loading happens with the feature enabled.
            subscribeToSdkEvents()
            // The date check runs after loading so it applies to the cached data.
            resetStaleDate()
        }
    }

    override fun clearCache() {
        // Clears only the persisted entry; the in-memory wrapper and request count are not
        // touched.
        cache.clearDiagnostics()
    }

    /**
     * Handles events when the session ends.
     *
     * If the session has crashed, dumps diagnostics immediately. Otherwise, the dumping task is scheduled
     * to run on the executor service.
     *
     * @param isCrashedSession Indicates if the session ended due to a crash.
     */
    fun onSessionEnded(isCrashedSession: Boolean) {
        InstabugSDKLogger.v("IBG-Core", "Session ended. Dumping network diagnostics to cache")
        InstabugSDKLogger.d("IBG-Core", "ND: $currentDiagnostics")
        // The pending timer is cancelled before dumping, so the session end does the write instead
        // of a later timed dump.
        val doOnSessionEnded = {
            cancelScheduledDump()
            dumpToCache()
        }
        // For a crashed session the dump runs synchronously on the event's thread instead of
        // waiting in the executor queue; otherwise it is posted like every other state change.
        if (isCrashedSession) {
            doOnSessionEnded()
        } else {
            runOnExecutor(doOnSessionEnded)
        }
    }

    /**
     * Called by the scheduled timer to dump the diagnostics to the cache.
     */
    private fun onTimedDumpFired() {
        InstabugSDKLogger.v("IBG-Core", "Network diagnostics timed dumping to cache")
        InstabugSDKLogger.d("IBG-Core", "ND: $currentDiagnostics")
        dumpToCache()
    }

    /**
     * Executes the timed dump task on the background executor.
     */
    private fun onScheduledDumpFired() {
        // Hops from the scheduler thread onto the executor, so the timed dump reaches state
        // through the same path as request events.
        runOnExecutor { onTimedDumpFired() }
    }

    /**
     * Cancels any pending scheduled diagnostics dump.
     */
    private fun cancelScheduledDump() {
        // cancel(false) does not interrupt a task that is already running, and a dump that task
        // has already posted to the executor still runs.
        scheduledDumpFuture?.cancel(false)
        scheduledDumpFuture = null
    }

    /**
     * Executes the given task on the provided executor service.
     *
     * @param runnable The task to execute.
     */
    private fun runOnExecutor(runnable: Runnable) {
        executor.execute("NetworkDiagnostics", runnable)
    }

    /**
     * Delivers diagnostics to the provided callback if conditions are met.
     *
     * This method checks if the failure rate is high based on the total requests and failed requests,
     * then invokes the callback with the formatted date, total requests, and failed requests.
     * After delivering diagnostics, `secondaryStats` is replaced by `primaryStats` with its
     * `succeededRequests` and `failedRequests` counts reset to zero while other data remains unchanged.
     *
     * @param networkDiagnosticsCallback The callback to receive diagnostics data.
     */
    override fun deliverDiagnostics(networkDiagnosticsCallback: NetworkDiagnosticsCallback) {
        // Runs on the executor and does nothing while the wrapper is null, that is, before
        // start has loaded it or when the feature was disabled at start.
        runOnExecutor { currentDiagnostics?.let { diagnostics ->
            val totalRequestsCount = diagnostics.primaryStats.totalRequests
            // Only primary stats are checked. With 10 total and 7 failed, the ratio 0.7 meets the
            // threshold and the callback fires; with 6 failed the ratio is 0.6 and nothing
            // changes.
            if (isSuccessRateHigh(totalRequestsCount, diagnostics.primaryStats.failedRequests)) {
                val date = DateFormatter.format(diagnostics.primaryStats.date, "dd-MM-yyyy")
                val failedRequestsCount = diagnostics.primaryStats.failedRequests
                InstabugSDKLogger.v("IBG-Core", "Calling NetworkDiagnosticsCallback with: Date \"s1\", Total requests count \"s2\", And failed requests count \"s3\""
                    .replace("\"s1\"", date)
                    .replace("\"s2\"", totalRequestsCount.toString())
                    .replace("\"s3\"", failedRequestsCount.toString()))
                // The values are captured before posting, so the callback receives these counts no
                // matter what later happens to the wrapper.
                mainThreadExecutor.execute {
                    networkDiagnosticsCallback.onReady(
                        date,
                        totalRequestsCount,
                        failedRequestsCount
                    )
                }

                // Secondary stats become a copy of the primary stats with both counts zeroed,
                // keeping its date and other fields. Primary stats and the request count are
                // untouched, and nothing is saved to cache here.
                currentDiagnostics = diagnostics.copy(
                    secondaryStats = diagnostics.primaryStats.copy(
                        failedRequests = 0,
                        succeededRequests = 0
                    )
                )
            }
        } }
    }

    /**
     * Determines whether the failure rate reaches the defined threshold.
     *
     * @param totalRequests Total number of requests.
     * @param failedRequests Number of failed requests.
     * @return True if the failure rate reaches the threshold, false otherwise.
     */
    private fun isSuccessRateHigh(totalRequests: Int, failedRequests: Int): Boolean {
        // A zero total returns false before the division. Otherwise the failure ratio is compared
        // inclusively, so exactly 70% counts.
        return totalRequests > 0 && (failedRequests.toFloat() / totalRequests) >= lossThresholdPercentage
    }
}
