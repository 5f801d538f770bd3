/*
 * Builds session replay's monitoring lazily around one MonitoringDataStore. The logging monitor,
 * the session-data host and the session monitor all share that store, so analytics recorded during
 * a session are what the host later gives SessionManager to send. start subscribes once to core
 * events and forwards V3 session starts and ends and feature updates to the monitor.
 */
package com.instabug.library.sessionreplay.di

import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.screenshot.subscribers.ScreenshotsAnalyticsEventBus
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.library.sessionreplay.configurations.SRConfigurationsProvider
import com.instabug.library.sessionreplay.configurations.SessionReplayConfig
import com.instabug.library.sessionreplay.monitoring.DataStore
import com.instabug.library.sessionreplay.monitoring.GarbageCollector
import com.instabug.library.sessionreplay.monitoring.LogJsonMapper
import com.instabug.library.sessionreplay.monitoring.LoggingMonitor
import com.instabug.library.sessionreplay.monitoring.MonitoringDataStore
import com.instabug.library.sessionreplay.monitoring.MonitoringDirectory
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionDataController
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionDataControllerHost
import com.instabug.library.sessionreplay.monitoring.SRFeatureCodes
import com.instabug.library.sessionreplay.monitoring.SessionMonitor
import com.instabug.library.sessionreplay.monitoring.SessionMonitorContract
import com.instabug.library.sessionreplay.monitoring.SessionReplayMonitor
import com.instabug.library.util.ScheduledTaskExecutor
import com.instabug.library.util.threading.PoolProvider

/**
 * Session replay's monitoring, built as [SessionReplayLocator] builds it and driven from the core's
 * start: each V3 session's analytics go to its directory and are sent with the session.
 */
internal object SRMonitoringLocator {

    /**
     * Read from CoreServiceLocator each time, so the adapters below always see the current config.
     */
    private val config: SessionReplayConfig get() = CoreServiceLocator.sessionReplayConfig

    /**
     * Turns the config's "enabled" flags into the "disabled" form this provider asks for. A size
     * limit counts as reached when its maximum is zero or negative, so maxSessionSize 0f makes
     * isSessionStorageLimited true.
     */
    val configurations: SRConfigurationsProvider = object : SRConfigurationsProvider {
        override fun isMonitoringAvailable() = config.isMonitoringAvailable
        override fun isScreenRecordingDisabled() = !config.isSrEnabled
        override fun isNetworkLogsDisabled() = !config.isNetworkLogsEnabled
        override fun isUserStepsDisabled() = !config.isUserStepsEnabled
        override fun isScreenshotsDisabled() = !config.isReproScreenShotsEnabledSDK
        override fun isScreenshotsMetadataDisabled() = !config.isSessionLogsEnabled
        override fun isSessionStorageLimited() = config.maxSessionSize <= 0
        override fun isScreenshotsStorageLimited() = config.maxScreenshotsSizePerSession <= 0
        override fun isReproScreenshotsAvailable() = config.isReproScreenshotsAvailable
        override fun isAggregateStorageLimited() = config.maxSDKSize <= 0
    }

    /**
     * Takes suppliers rather than values, so the application context and the internal directory
     * are looked up only when the factory calls them.
     */
    private val directoryFactory
        get() = MonitoringDirectory.MonitoringDirectoryFactory(
            { Instabug.getApplicationContext() },
            { DiskUtils.getInstabugInternalDirectory(it) }
        )

    /**
     * The single store shared by the monitor, the logging monitor and the session host.
     */
    val dataStore: DataStore by lazy {
        MonitoringDataStore(
            CoreServiceLocator.getOrderedExecutor(),
            ScheduledTaskExecutor(PoolProvider.getInstance().scheduledExecutor),
            directoryFactory
        )
    }

    val loggingMonitor: LoggingMonitor by lazy { SessionReplayMonitor(dataStore, config) }

    val sessionHost: FeatureSessionDataControllerHost by lazy {
        // SessionServiceLocator.coreDataControllerHosts returns this host, so SessionManager
        // collects and drops this store's session data.
        MonitoringSessionDataControllerHost(MonitoringSessionDataController(dataStore, LogJsonMapper()))
    }

    val monitor: SessionMonitorContract by lazy {
        SessionMonitor(
            CoreServiceLocator.getOrderedExecutor(), loggingMonitor, dataStore, directoryFactory,
            ScreenshotsAnalyticsEventBus, configurations, GarbageCollector(SessionCacheManager, dataStore)
        )
    }

    /**
     * Non-null once start has subscribed.
     */
    private var subscription: IBGDisposable? = null

    /** Feeds the monitor the sessions' start and end and each fetched configuration. */
    @Synchronized
    fun start() {
        // Repeated calls to start do nothing, so the monitor never gets duplicate events.
        if (subscription != null) return
        // Reading monitor forces its lazy construction here, on start's thread, instead of inside
        // the first event handled.
        monitor
        subscription = IBGCoreEventSubscriber.subscribe { event ->
            when (event) {
                is IBGSdkCoreEvent.V3Session.V3SessionStarted ->
                    SessionManager.currentSession?.id?.let(monitor::onSessionStarted)
                is IBGSdkCoreEvent.V3Session.V3SessionFinished -> monitor.onSessionEnded()
                is IBGSdkCoreEvent.Features.Updated -> {
                    // Availability is set before the new feature codes are passed on.
                    monitor.setAvailability(configurations.isMonitoringAvailable())
                    monitor.onConfigurations(SRFeatureCodes(configurations, !config.isSdkEnabled))
                }
                else -> Unit
            }
        }
    }
}
