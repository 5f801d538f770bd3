/*
 * Stores session replay monitoring analytics in per-span files under a monitoring directory. Every
 * operation runs as a task on the ordered executor under one key, so span switches, writes, reads
 * and deletions apply in submission order. The active span is held in operationsDirectory, which
 * is rebuilt from the factory whenever the factory's currentSpanId changes. Until
 * initializeDirectory runs, operations receive a null directory.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.CleanseSpansSelector
import com.instabug.library.internal.filestore.CreateNewFile
import com.instabug.library.internal.filestore.CurrentSpanSelector
import com.instabug.library.internal.filestore.DataAggregator
import com.instabug.library.internal.filestore.DeleteOperation
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.MatchingIDSpanSelector
import com.instabug.library.internal.filestore.MultiSpansSelector
import com.instabug.library.internal.filestore.OperationScopeBuilder
import com.instabug.library.internal.filestore.ReadJSONFromFile
import com.instabug.library.internal.filestore.ShutdownSpansSelector
import com.instabug.library.internal.filestore.WriteToFile
import com.instabug.library.util.ThrottleTask
import com.instabug.library.util.Throttler
import com.instabug.library.util.extenstions.logInfo
import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Future

internal class MonitoringDataStore(
    private val executor: OrderedExecutorService,
    private val throttler: Throttler,
    private val opsDirectoryFactory: MonitoringDirectory.MonitoringDirectoryFactory,
) : DataStore {

    private var operationsDirectory: MonitoringDirectory? = null

    /**
     * Writes one analytics record into the span whose id equals the record's session id. It
     * re-enqueues onto the executor so the write is ordered with span changes queued before it.
     */
    private val logWriter = ThrottleTask<SRAnalytics> { log ->
        executor.execute("sr-monitoring-store-exec") {
            logInfo("[Monitoring] Flushing monitoring data to data store", "IBG-SR")
            OperationScopeBuilder(
                WriteToFile(
                    SessionAnalyticsFileSelector(),
                    log
                )
            )
                .onSpan(MatchingIDSpanSelector(log.sessionId))
                .execute(operationsDirectory)
        }
    }

    /**
     * The cast throws if the store is handed any Directory other than a MonitoringDirectory.
     */
    override fun initializeDirectory(directory: Directory): Future<*> {
        return initializeDirectory(directory as MonitoringDirectory)
    }

    /**
     * Goes through the throttler, so frequent records are coalesced instead of each being written.
     * enqueueLogWrite bypasses the throttle.
     */
    override fun writeLog(log: SRAnalytics) {
        executor.execute("sr-monitoring-store-exec") {
            throttler.throttle(logWriter, log, 3000)
        }
    }

    /**
     * Deletes the spans chosen by the shutdown selector, then clears the span id and rebuilds the
     * directory. The returned future lets callers block until this is done.
     */
    override fun shutdown() = executor.submit("sr-monitoring-store-exec") {
        logInfo("[Monitoring] Shutting down data store", "IBG-SR")
        OperationScopeBuilder(DeleteOperation())
            .onMultiSpans(ShutdownSpansSelector())
            .execute(operationsDirectory)

        opsDirectoryFactory.currentSpanId = null
        operationsDirectory = opsDirectoryFactory()
        true
    }

    /**
     * Writes the record without throttling, still via logWriter's own executor hop.
     */
    override fun enqueueLogWrite(log: SRAnalytics) {
        executor.execute("sr-monitoring-store-exec") {
            logWriter.invoke(log)
        }
    }

    /**
     * Clearing the span id and rebuilding the directory detaches later operations from the ended
     * span.
     */
    override fun endSpan() {
        executor.execute("sr-monitoring-store-exec") {
            logInfo("[Monitoring] Data store's running span is being ended.", "IBG-SR")
            opsDirectoryFactory.currentSpanId = null
            operationsDirectory = opsDirectoryFactory()
        }
    }

    override fun startSpan(spanId: String) {
        executor.execute("sr-monitoring-store-exec") {
            logInfo("[Monitoring] Data store is starting a new span $spanId.", "IBG-SR")
            opsDirectoryFactory.currentSpanId = spanId
            operationsDirectory = opsDirectoryFactory()

            // Creates the analytics file in the new span right away, so later writes and reads
            // find it.
            OperationScopeBuilder(CreateNewFile(SessionAnalyticsFileSelector()))
                .onSpan(CurrentSpanSelector())
                .execute(operationsDirectory)
        }
    }

    /**
     * Submitted as a task so the directory is assigned in order with other store work; the future
     * completes with true.
     */
    fun initializeDirectory(operationsDirectory: MonitoringDirectory) =
        executor.submit("sr-monitoring-store-exec") {
            logInfo("[Monitoring] Initializing data store", "IBG-SR")

            this.operationsDirectory = operationsDirectory
            true
        }

    /**
     * The future yields the operation's result, or an empty list when the operation returns null.
     */
    override fun retrieveSpans(aggregator: DataAggregator<*>, spansSelector: MultiSpansSelector): Future<*> =
        executor.submit("sr-monitoring-store-exec") {
            logInfo("[Monitoring] Retrieving multi spans data from data store", "IBG-SR")

            OperationScopeBuilder(
                ReadJSONFromFile(
                    SessionAnalyticsFileSelector(),
                    aggregator
                )
            )
                .onMultiSpans(spansSelector)
                .execute(operationsDirectory) ?: emptyList<SRAnalytics>()
        }

    override fun deleteSpans(spansSelector: MultiSpansSelector) {
        executor.execute("sr-monitoring-store-exec") {
            logInfo("[Monitoring] Deleting multi spans data from data store", "IBG-SR")

            OperationScopeBuilder(DeleteOperation())
                .onMultiSpans(spansSelector)
                .execute(operationsDirectory)
        }
    }

    /**
     * Deletes whatever the cleanse selector picks; the future completes with true afterwards.
     */
    override fun cleanse() = executor.submit("sr-monitoring-store-exec") {
        logInfo("[Monitoring] Cleansing data store", "IBG-SR")

        OperationScopeBuilder(DeleteOperation())
            .onMultiSpans(CleanseSpansSelector())
            .execute(operationsDirectory)
        true
    }
}
