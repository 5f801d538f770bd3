/*
 * Wires the session replay feature together as one process-wide registry that builds its
 * collaborators on first use and hands the same instance to every caller. Most components are
 * Kotlin lazy properties, which are synchronized by default, so each initializer runs once and its
 * dependencies are pulled in as it reads other properties. Public properties are typed views over
 * private instances, so several interfaces can resolve to one object. A few getters instead build
 * a new object on every read, and `SessionReplayDependencyProvider` snapshots the shared instances
 * when it is constructed.
 */
package com.instabug.library.sessionreplay.di

import com.instabug.library.SessionSyncListener
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.logscollection.LogsCollector
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.sessionV3.di.SessionServiceLocator
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.library.sessionreplay.EventHandler
import com.instabug.library.sessionreplay.FeatureFlagsChecker
import com.instabug.library.sessionreplay.SessionCache
import com.instabug.library.sessionreplay.SessionCapture
import com.instabug.library.sessionreplay.SessionDataController
import com.instabug.library.sessionreplay.SessionDbCache
import com.instabug.library.sessionreplay.SessionHandler
import com.instabug.library.sessionreplay.SessionId
import com.instabug.library.sessionreplay.SessionIoTask
import com.instabug.library.sessionreplay.SessionLifecycle
import com.instabug.library.sessionreplay.SessionMonitorWrapper
import com.instabug.library.sessionreplay.SessionReplayDefault
import com.instabug.library.sessionreplay.SessionReplayDependencies
import com.instabug.library.sessionreplay.SessionReplayFacade
import com.instabug.library.sessionreplay.SessionReplayManager
import com.instabug.library.sessionreplay.SessionReplayProvider
import com.instabug.library.sessionreplay.SessionReplayProviderImpl
import com.instabug.library.sessionreplay.SessionReplayState
import com.instabug.library.sessionreplay.SessionState
import com.instabug.library.sessionreplay.SessionStore
import com.instabug.library.sessionreplay.SessionSyncHandler
import com.instabug.library.sessionreplay.SessionTaskExecutor
import com.instabug.library.sessionreplay.TrackingCache
import com.instabug.library.sessionreplay.bitmap.BitmapCompressor
import com.instabug.library.sessionreplay.bitmap.BitmapScaler
import com.instabug.library.sessionreplay.configurations.Configurations
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigurations
import com.instabug.library.sessionreplay.monitoring.DataStore
import com.instabug.library.sessionreplay.monitoring.GarbageCollector
import com.instabug.library.sessionreplay.monitoring.LogJsonMapper
import com.instabug.library.sessionreplay.monitoring.LoggingMonitor
import com.instabug.library.sessionreplay.monitoring.MonitoringDataStore
import com.instabug.library.sessionreplay.monitoring.MonitoringDirectory
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionDataController
import com.instabug.library.sessionreplay.monitoring.MonitoringSessionDataControllerHost
import com.instabug.library.sessionreplay.monitoring.SessionMonitor
import com.instabug.library.sessionreplay.monitoring.SessionMonitorContract
import com.instabug.library.sessionreplay.monitoring.SessionReplayMonitor
import com.instabug.library.tracking.TrackingHandler
import com.instabug.library.tracking.TrackingManager
import com.instabug.library.util.ScheduledTaskExecutor
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.settings.SettingsManager
import com.instabug.library.visualusersteps.ReproCapturingProxy

object SessionReplayLocator {

    /**
     * Assigned from outside and may stay null; `syncListener` reads it through a lambda, so an
     * assignment made after that task exists can still be seen.
     */
    @JvmStatic
    var sessionSyncListener: SessionSyncListener? = null

    /**
     * Built on first access, which also initializes `monitoringStore`, `monitoringTracker` and
     * `configurations`; `SessionReplayDependencyProvider.getMonitoringBridge` exposes this
     * instance.
     */
    @JvmStatic
    val sessionMonitoringBridge: SessionMonitorContract by lazy {
        // use internal garbage collector for session monitor only
        val garbageCollector = GarbageCollector(
            SessionServiceLocator.getSessionCacheManager(),
            monitoringSessionStore
        )
        // Queues its work on the same core ordered executor as the session tasks and sync handler,
        // so its work shares that queue's order.
        SessionMonitor(
            CoreServiceLocator.getOrderedExecutor(),
            monitoringTracker,
            monitoringSessionStore,
            monitoringDirectoryFactory,
            CoreServiceLocator.getScreenshotsAnalyticsEventBus(),
            configurations,
            garbageCollector
        )
    }

    /**
     * `trackingManager` and `logsCollector` both resolve to the one lazy `TrackingHandler`.
     */
    @JvmStatic
    val trackingManager: TrackingManager
        get() = trackingHandler

    @JvmStatic
    val logsCollector: LogsCollector
        get() = trackingHandler

    @JvmStatic
    val sessionReplayConfigurations: SessionReplayConfigurations
        get() = configurations

    /**
     * `sessionReplayManager` and `sessionReplayFacade` are two interfaces over the same
     * `FeatureFlagsChecker` instance.
     */
    @JvmStatic
    val sessionReplayManager: SessionReplayManager
        get() = featureFlagsChecker

    @JvmStatic
    val sessionReplayFacade: SessionReplayFacade
        get() = featureFlagsChecker

    /**
     * Returns the lazy `sessionCapture`, which is a separate `SessionCapture` instance from the
     * one built inside `handler`.
     */
    @JvmStatic
    val sessionMonitor: SessionMonitorWrapper
        get() = sessionCapture

    val monitoringTracker: LoggingMonitor by lazy { SessionReplayMonitor(monitoringSessionStore, configurations) }

    /**
     * Typed view over the lazy `MonitoringDataStore`; the monitor, the tracker, the garbage
     * collector and `sessionHost` all receive this same instance.
     */
    val monitoringSessionStore: DataStore
        get() = monitoringStore

    val networkManager: INetworkManager by lazy {
        NetworkManager()
    }


    val sessionHost: FeatureSessionDataControllerHost by lazy {
        MonitoringSessionDataControllerHost(
            MonitoringSessionDataController(
                monitoringSessionStore,
                LogJsonMapper()
            )
        )
    }

    val sessionTaskExecutor: SessionTaskExecutor
        get() = sessionTask

    val sessionSyncHandler: SessionSyncHandler
        get() = sessionHandler

    val sessionReplayProvider: SessionReplayProvider
        get() = sessionReplayController

    /**
     * Runs on the shared IO pool and gets the outer listener from a supplier, so the listener can
     * be null or replaced after this object is created.
     */
    val syncListener: SessionSyncListener by lazy {
        SessionIoTask(
            PoolProvider.getInstance().ioExecutor,
            configurations
        ) {
            sessionSyncListener
        }
    }

    val configurations: Configurations
        get() = configurationsProvider

    val sessionReplayCache: SessionCache
        get() = sessionLifeCycle

    val sessionStore: SessionStore
        get() = store

    val sessionReplayState: SessionReplayState
        get() = sessionState

    /**
     * Backs both `trackingManager` and `logsCollector`.
     */
    private val trackingHandler: TrackingHandler
        get() = handler

    // a new dependency provider is created on every access
    private val sessionReplayDependencies: SessionReplayDependencies
        get() = SessionReplayDependencyProvider()

    // a new factory is created on every access
    private val monitoringDirectoryFactory: MonitoringDirectory.MonitoringDirectoryFactory
        get() = MonitoringDirectory.MonitoringDirectoryFactory(
            { ContextGetter.getContext() },
            { RootDirGetter.getRootDir() }
        )

    /**
     * Looked up on every read rather than cached; it is only read while `monitoringStore` is
     * initialized.
     */
    private val coreOrderedExecutor: OrderedExecutorService
        get() = CoreServiceLocator.getOrderedExecutor()

    /**
     * Public access goes through `sessionReplayManager` and `sessionReplayFacade`.
     */
    private val featureFlagsChecker by lazy {
        FeatureFlagsChecker(
            PoolProvider.getFeaturesFlagsCheckerExecutor(),
            { // eventHandler instantiation stays in this block to ensure that it is lazily created
                // Each time the checker invokes this lambda, it builds a new `EventHandler` with a
                // new `SessionReplayDependencyProvider`, and so with a fresh `TrackingCache` and
                // `SessionDataController`.
                EventHandler(sessionReplayDependencies)
            },
            configurations
        )
    }

    /**
     * Shares the session task executor, the replay cache and the monitoring tracker with
     * `SessionCapture` and `SessionTracker`, so they all work on the same state.
     */
    private val sessionHandler by lazy {
        SessionSyncHandler(
            CoreServiceLocator.getOrderedExecutor(),
            sessionTaskExecutor,
            sessionReplayCache,
            monitoringTracker
        )
    }

    /**
     * The start and finish steps are passed as function references, so the executor invokes them
     * without holding their objects.
     */
    private val sessionTask by lazy {
        // use SDK wide execution queue
        SessionTaskExecutor(
            CoreServiceLocator.getOrderedExecutor(), SessionTaskStarter::start, SessionTaskFinisher::finish
        )
    }

    /**
     * Its directory factory comes from a getter, so this store receives a new factory instance
     * created at initialization time.
     */
    private val monitoringStore by lazy {
        MonitoringDataStore(
            coreOrderedExecutor,
            ScheduledTaskExecutor(PoolProvider.getInstance().scheduledExecutor),
            monitoringDirectoryFactory
        )

    }

    /**
     * Takes the same arguments as the capture built in `handler`: the shared sync handler, task
     * executor, cache and tracker, plus a new scaler and a compressor bound to `configurations`.
     */
    private val sessionCapture by lazy {
        SessionCapture(
            sessionSyncHandler,
            BitmapScaler(),
            sessionTaskExecutor,
            BitmapCompressor(configurations),
            CoreServiceLocator.getOrderedExecutor(),
            sessionReplayCache,
            monitoringTracker
        )
    }

    private val sessionLifeCycle by lazy {
        SessionLifecycle(configurations)
    }

    /**
     * If getting the database manager throws, the cache is built with a null manager instead of
     * failing the lazy initializer.
     */
    private val store by lazy {
        val manager = try {
            IBGDbManager.getInstance()
        } catch (e: Exception) {
            null
        }
        SessionDbCache(manager)
    }

    /**
     * The `Configurations` singleton is fetched once and reused; every component here receives
     * this same instance.
     */
    private val configurationsProvider by lazy {
        Configurations.getInstance()
    }

    /**
     * Builds its own `SessionCapture` plus a `SessionTracker` that gets the `SessionId`
     * constructor reference as its id factory.
     */
    private val handler by lazy {
        TrackingHandler(
            sessionSyncHandler,
            SessionCapture(
                sessionSyncHandler,
                BitmapScaler(),
                sessionTaskExecutor,
                BitmapCompressor(configurations),
                CoreServiceLocator.getOrderedExecutor(),
                sessionReplayCache,
                monitoringTracker
            ),
            SessionTracker(CoreServiceLocator.getOrderedExecutor(), sessionSyncHandler, sessionReplayCache, ::SessionId),
            configurations
        )
    }

    private val sessionState: SessionReplayState by lazy { SessionReplayDefault() }

    /**
     * The platform is read only on first access; a value of 4 selects the wrapped provider, any
     * other value the plain `SessionHandler`, and the choice is then fixed for the process.
     */
    private val sessionReplayController: SessionReplayProvider by lazy {
        //  check the platform
        if (SettingsManager.getInstance().currentPlatform == 4) sessionReplayController() else sessionController()
    }

    /**
     * Gets the current shared instances from the locator when it is constructed; because
     * `sessionReplayDependencies` creates a new one on every read, each instance has its own
     * `TrackingCache` and `SessionDataController`.
     */
    class SessionReplayDependencyProvider : SessionReplayDependencies {
        private val trackingCache = TrackingCache()
        private val dataController: SessionDataController
        private val sessionSyncer: SessionTaskExecutor
        private val sessionCache: SessionCache
        private val orderedExecutor: OrderedExecutorService
        private val monitoringStore: SessionStore
        private val configurations: Configurations
        private val sessionState: SessionState

        /**
         * Reading these properties can trigger the locator's lazy initializers, so constructing
         * this provider may build the store, the task executor, the lifecycle cache and the state.
         */
        init {
            // Sends through the lazy `networkManager` and persists through `sessionStore`, which
            // is the database-backed `SessionDbCache`.
            dataController = SessionDataController(
                networkManager,
                sessionStore,
                sessionTaskExecutor,
                SessionReplayLocator.configurations
            )
            sessionSyncer = sessionTaskExecutor
            sessionCache = sessionReplayCache
            orderedExecutor = CoreServiceLocator.getOrderedExecutor()
            // `monitoringStore` holds `sessionStore`, the database cache, not the locator's
            // `monitoringSessionStore`.
            monitoringStore = sessionStore
            configurations = SessionReplayLocator.configurations
            sessionState = SessionReplayLocator.sessionReplayState
        }

        override fun getConfigurations(): Configurations {
            return configurations
        }

        override fun getTrackingCache(): TrackingCache {
            return trackingCache
        }

        /**
         * Resolved on each call instead of being captured in `init`.
         */
        override fun getReproProxy(): ReproCapturingProxy {
            return CoreServiceLocator.getReproCompositeProxy()
        }

        override fun getOrderedExecutor(): OrderedExecutorService {
            return orderedExecutor
        }

        /**
         * Forces `sessionMonitoringBridge` to be built on first call; the return type allows null,
         * but this implementation always returns the lazy instance.
         */
        override fun getMonitoringBridge(): SessionMonitorContract? {
            return sessionMonitoringBridge
        }

        override fun getSessionSyncer(): SessionTaskExecutor {
            return sessionSyncer
        }

        /**
         * Reads the locator property on each call, which builds `sessionReplayController` on first
         * use.
         */
        override fun getSessionReplayProvider(): SessionReplayProvider {
            return sessionReplayProvider
        }

        override fun getMonitoringSessionStore(): SessionStore {
            return monitoringStore
        }

        override fun getSessionDataController(): SessionDataController {
            return dataController
        }

        override fun getSessionCache(): SessionCache {
            return sessionCache
        }

        override fun getSessionState(): SessionState {
            return sessionState
        }

        /**
         * Taken from the session locator on each call and passed on unchanged, including when it
         * is null.
         */
        override fun getSyncResultBus(): V3SessionSyncResultEventBus? {
            return SessionServiceLocator.getSyncResultEventBus()
        }
    }

    /**
     * Shares `syncListener`, `sessionStore`, the task executor and `monitoringSessionStore` with
     * the rest of the locator and uses `SessionId` as its id factory.
     */
    private fun sessionController(): SessionHandler {
        // a new session handler is created on every call
        return SessionHandler(
            SessionServiceLocator.getSessionCacheManager(),
            syncListener,
            sessionStore,
            sessionTaskExecutor,
            ::SessionId,
            monitoringSessionStore,
            SessionServiceLocator.getSessionConfigurations()
        )

    }

    /**
     * Adds `configurations` and the shared `PoolProvider` around a fresh `SessionHandler`; it is
     * only reached through the lazy `sessionReplayController`, so that lazy property calls it at
     * most once.
     */
    private fun sessionReplayController(): SessionReplayProvider {
        // wraps a new session handler for cross platform usage
        return SessionReplayProviderImpl(
            sessionController(),
            configurations,
            PoolProvider.getInstance()
        )
    }

}
