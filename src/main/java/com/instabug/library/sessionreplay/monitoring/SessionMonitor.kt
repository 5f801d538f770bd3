/*
 * Coordinates session replay monitoring. It tracks the current session id and whether monitoring
 * is enabled. When a session starts while enabled, it sets up the logging monitor, event
 * subscription, span directory and data store span, and it tears them down when monitoring is
 * disabled. Every public entry point queues work on one executor key, so the init block runs
 * before later calls and the state fields are only touched inside those tasks. Events, drop
 * counts, logs, errors and configurations are passed straight to the logging monitor.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.internal.filestore.CreateSpanDirectory
import com.instabug.library.internal.filestore.CurrentSpanSelector
import com.instabug.library.internal.filestore.DeleteOperation
import com.instabug.library.internal.filestore.OperationScopeBuilder
import com.instabug.library.internal.filestore.SpansDirectoryFactory
import com.instabug.library.logscollection.GarbageCollectorContract
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.screenshot.subscribers.ScreenshotsAnalyticsEventBus
import com.instabug.library.sessionreplay.configurations.SRConfigurationsProvider
import com.instabug.library.sessionreplay.model.SessionReplayLog
import com.instabug.library.util.extenstions.logInfo
import com.instabug.library.util.threading.OrderedExecutorService
import kotlin.text.trimIndent

internal class SessionMonitor(
    private val executor: OrderedExecutorService,
    private val loggingMonitor: LoggingMonitor,
    private val dataStore: DataStore,
    private val directoryFactory: SpansDirectoryFactory,
    private val screenshotsAnalyticsEventBus: ScreenshotsAnalyticsEventBus,
    configurationsProvider: SRConfigurationsProvider,
    garbageCollector: GarbageCollectorContract,
) : SessionMonitorContract {

    private var sessionId: String? = null
    /**
     * Null until the init task reads availability; the enabled == true checks then keep session
     * events from initializing anything.
     */
    private var enabled: Boolean? = null

    private var currentDirectory: MonitoringDirectory? = null
    private var eventSubscription: IBGDisposable? = null

    /**
     * Reads availability, prepares the current directory, registers it with the store, and runs
     * garbage collection once at construction.
     */
    init {
        executor.execute("sr-monitor-exec") {
            enabled = configurationsProvider.isMonitoringAvailable()
            currentDirectory = directoryFactory() as MonitoringDirectory?

            currentDirectory?.let {
                dataStore.initializeDirectory(it)
            }
            logInfo("[Monitoring] Invoking garbage collector", "IBG-SR")
            garbageCollector()
        }
    }

    private fun disposeSubscription() {
        eventSubscription?.dispose()
        eventSubscription = null
    }

    /**
     * Waiting on the store's shutdown future makes its span deletion finish before the span id is
     * cleared and the directory itself is deleted.
     */
    private fun shutdownComponents() {
        logInfo("[Monitoring] Shutting down monitoring components", "IBG-SR")
        loggingMonitor.shutdown()
        disposeSubscription()
        dataStore.shutdown().get()

        directoryFactory.currentSpanId = null
        currentDirectory = directoryFactory() as MonitoringDirectory?

        currentDirectory?.let { DeleteOperation().invoke(it) }
    }

    override fun setAvailability(availability: Boolean) {
        executor.execute("sr-monitor-exec") {
            handleConfigurations(availability)
        }
    }

    override fun onSessionStarted(sessionId: String) {
        executor.execute("sr-monitor-exec") {
            this.sessionId = sessionId
            logInfo("[Monitoring] New session $sessionId started", "IBG-SR")

            // A session started while disabled only records its id; handleConfigurations
            // initializes it if monitoring is enabled later.
            if (enabled == true) {
                initializeComponents(sessionId)
            }
        }
    }

    override fun onSessionEnded() {
        executor.execute("sr-monitor-exec") {
            logInfo("[Monitoring] Session ended", "IBG-SR")

            // Resets both this monitor's directory and the store's span to no span, and stops
            // logging for the ended session.
            sessionId = null
            if (enabled == true) {
                directoryFactory.currentSpanId = null
                currentDirectory = directoryFactory() as MonitoringDirectory?
                dataStore.endSpan()
                loggingMonitor.shutdown()
            }
        }
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        executor.execute("sr-monitor-exec") {
            loggingMonitor.onNewEvent(event)
        }
    }

    override fun onSessionLog(count: Int) {
        executor.execute("sr-monitor-exec") {
            loggingMonitor.onDrop(count)
        }
    }

    override fun onSessionLog(entry: SessionReplayLog, collectedSize: Int) {
        executor.execute("sr-monitor-exec") {
            loggingMonitor.onSessionLog(entry, collectedSize)
        }
    }

    override fun onDisabled() {
        executor.execute("sr-monitor-exec") {
            logInfo("[Monitoring] SR got disabled", "IBG-SR")

            sessionId = null
            shutdownComponents()
        }
    }

    override fun onError(e: Throwable) {
        executor.execute("sr-monitor-exec") {
            loggingMonitor.onError(e)
        }
    }

    override fun onConfigurations(configurations: SRFeatureCodes) {
        executor.execute("sr-monitor-exec") {
            loggingMonitor.onConfigurations(configurations)
        }
    }

    private fun handleConfigurations(availability: Boolean) {
        logInfo(
            """
            [Monitoring] Handling configurations:
            Current availability: $enabled
            New availability: $availability
        """.trimIndent(), "IBG-SR"
        )

        // While enabled is still null, any boolean differs, so the first call always applies; a
        // first false still runs shutdownComponents.
        if (availability == enabled) return

        enabled = availability

        if (availability) {
            // Enabling mid-session starts components for the current session; with no session,
            // nothing starts until onSessionStarted.
            sessionId?.let { initializeComponents(it) }
        } else {
            shutdownComponents()
        }
    }

    /**
     * Sets the span on the directory factory, starts logging, ensures one subscription, creates
     * the span directory, then starts the store's span, whose task creates the analytics file.
     * requireNotNull throws if the factory returns no directory.
     */
    private fun initializeComponents(spanId: String) {
        logInfo("[Monitoring] Initializing monitoring components", "IBG-SR")

        directoryFactory.currentSpanId = spanId
        currentDirectory = directoryFactory() as MonitoringDirectory?

        loggingMonitor.startSession(spanId)
        // Reuses an existing subscription, so repeated sessions don't subscribe twice.
        eventSubscription = eventSubscription ?: screenshotsAnalyticsEventBus.subscribe(this)

        OperationScopeBuilder(CreateSpanDirectory())
            .onSpan(CurrentSpanSelector())
            .execute(requireNotNull(currentDirectory))

        dataStore.startSpan(spanId)
    }

    /**
     * Only queues the store's cleanse; the returned future is not awaited.
     */
    override fun cleanse() {
        executor.execute("sr-monitor-exec") {
            logInfo("[Monitoring] Cleansing monitoring data", "IBG-SR")
            dataStore.cleanse()
        }
    }
}
