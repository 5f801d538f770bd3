/*
 * Lazily builds and caches the UI-trace parts of APM. The manager, repository, composite activity
 * callbacks and choreographer are each built once under the shared ServiceLocator lock and kept in
 * volatile fields. The UI trace handler and the wrapper factory are held only weakly and are
 * rebuilt after they are collected. Most parts get the same single-thread executor, so their
 * queued work runs in submission order. The automatic-trace and hang handlers are built fresh on
 * every call but share the cached repository and choreographer. On builds below Jelly Bean, the
 * manager is null and the activity callbacks are an empty implementation.
 */
package com.instabug.apm.uitrace.di

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.instabug.apm.di.ContextProvider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.uitrace.UiTracePowerManagementCallbackFactory
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.UiTraceWrapperFactory
import com.instabug.apm.uitrace.WebViewTraceListenerFactoryUiTraceDecorator
import com.instabug.apm.uitrace.activitycallbacks.APMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.CompositeApmUiTraceActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.EmptyAPMUiTraceActivityCallbacks
import com.instabug.apm.uitrace.handler.CPAutomaticUiTracesHandlerImpl
import com.instabug.apm.uitrace.handler.NativeAutomaticUiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceHandlerImpl
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandlerImpl
import com.instabug.apm.uitrace.manager.UiTracesManager
import com.instabug.apm.uitrace.manager.UiTracesManagerImpl
import com.instabug.apm.uitrace.repo.UiTracesRepo
import com.instabug.apm.uitrace.repo.UiTracesRepoImpl
import com.instabug.apm.uitrace.uihangs.APMChoreographer
import com.instabug.apm.uitrace.uihangs.APMChoreographerImpl
import com.instabug.apm.uitrace.uihangs.FrameDropsCalculatorImpl
import com.instabug.apm.uitrace.uihangs.UiHangHandler
import com.instabug.apm.uitrace.uihangs.UiHangHandlerImpl
import com.instabug.apm.uitrace.uihangs.UiHangsHandlerFactory
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceEventListener
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

internal object UiTracesServiceLocator {

    /**
     * These caches use double-checked locking. They are volatile so that a value written inside
     * the lock is seen by readers that take the unlocked fast path.
     */
    @Volatile
    private var cachedApmChoreographer: APMChoreographer? = null

    @Volatile
    private var cachedUiTracesManager: UiTracesManager? = null

    @Volatile
    private var cachedUiTracesRepo: UiTracesRepo? = null

    @Volatile
    private var cachedCompositeApmUiTraceActivityCallbacks: CompositeApmUiTraceActivityCallbacks? =
        null

    /**
     * The handler is held only weakly. Once no caller keeps it, it can be collected, and
     * getHandler then builds a new one under the lock.
     */
    private var handlerWeakReference: WeakReference<UiTraceHandler>? = null

    /**
     * Like the handler, the factory is held weakly and is recreated on demand after collection.
     */
    private var wrapperFactoryWeakReference: WeakReference<ParameterizedFactory<UiTraceWrapper, Long>>? = null

    /**
     * Creates a new instance of CPAutomaticUiTracesHandlerImpl.
     * @return CPAutomaticUiTracesHandlerImpl object
     */
    fun createCPAutomaticUiTraceHandler(): CPAutomaticUiTracesHandlerImpl {
        // Each call returns a new handler; only the executor and the cached repo are shared with
        // the other UI-trace parts.
        return CPAutomaticUiTracesHandlerImpl(
            InstabugInternalTrackingDelegate.getInstance(),
            getUiTracesExecutor(),
            ServiceLocator.getApmConfigurationProvider(),
            getUiTracesRepo(),
            ServiceLocator.getApmLogger(),
            ServiceLocator.getDeviceStateProvider()
        )
    }

    /**
     * Creates a new instance of NativeAutomaticUiTraceHandler
     * @return NativeAutomaticUiTraceHandler object
     */
    fun createNativeAutomaticUiTraceHandler(): APMUiTraceActivityCallbacks {
        // This is a new instance per call, wired to the same ordered executor and repo as the
        // cross-platform variant.
        return NativeAutomaticUiTraceHandler(
            getUiTracesExecutor(),
            getUiTracesRepo(),
            ServiceLocator.getApmConfigurationProvider(),
            ServiceLocator.getApmLogger(),
            ServiceLocator.getDeviceStateProvider()
        )
    }

    @JvmStatic
    fun getApmUiTraceActivityCallbacks(): APMUiTraceActivityCallbacks {
        // Below Jelly Bean, callers get an empty implementation, so the composite is never created
        // there.
        return if (isBelowJellybean()) EmptyAPMUiTraceActivityCallbacks() else getCompositeApmUiTraceActivityCallbacks()
    }

    @JvmStatic
    fun getManager(): UiTracesManager? {
        // The unlocked read serves the common case, and the second read inside the lock stops two
        // threads from both building a manager. Below Jelly Bean nothing is cached, and every call
        // returns null.
        return cachedUiTracesManager ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            cachedUiTracesManager ?: if (isBelowJellybean()) null else createUiTracesManager().apply {
                cachedUiTracesManager = this
            }
        }
    }

    fun getHandler(): UiTraceHandler? {
        return handlerWeakReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            // If ServiceLocator has no session metadata cache handler, createUiTraceHandler yields
            // null. Nothing is stored, so the next call tries again.
            handlerWeakReference?.get() ?: createUiTraceHandler()?.also {
                handlerWeakReference = WeakReference(it)
            }
        }
    }

    fun getUiHangHandler(): UiHangHandler {
        // A new hang handler is made per call, but all of them share the one cached choreographer.
        return UiHangHandlerImpl(
            ServiceLocator.getApmConfigurationProvider(),
            getApmChoreographer(),
            FrameDropsCalculatorImpl()
        )
    }


    fun getWrapperFactory(): ParameterizedFactory<UiTraceWrapper, Long>? {
        return wrapperFactoryWeakReference?.get() ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            // If the weak reference has been cleared, a new factory is built and a new weak
            // reference replaces the old one.
            wrapperFactoryWeakReference?.get() ?: createUiTraceWrapperFactory().also {
                wrapperFactoryWeakReference = WeakReference(it)
            }
        }
    }

    fun getApmChoreographer(): APMChoreographer {
        return cachedApmChoreographer ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            cachedApmChoreographer ?: createAPMChoreographer().apply {
                cachedApmChoreographer = this
            }
        }
    }

    fun getCompositeApmUiTraceActivityCallbacks(): CompositeApmUiTraceActivityCallbacks {
        return cachedCompositeApmUiTraceActivityCallbacks ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            cachedCompositeApmUiTraceActivityCallbacks ?: CompositeApmUiTraceActivityCallbacks().also {
                cachedCompositeApmUiTraceActivityCallbacks = it
            }
        }
    }

    private fun createAPMChoreographer(): APMChoreographerImpl {
        // The handler posts to the main thread's looper, whichever thread runs this.
        val handler = Handler(Looper.getMainLooper())

        return APMChoreographerImpl(
            mainThreadHandler = handler,
            executor = getUiTracesExecutor(),
            logger = ServiceLocator.getApmLogger(),
        )
    }

    private fun createUiTraceWrapperFactory(): ParameterizedFactory<UiTraceWrapper, Long> {
        return UiTraceWrapperFactory(
            createWebViewTraceListenerFactory(),
            UiTracePowerManagementCallbackFactory(),
            UiHangsHandlerFactory()
        )
    }

    // Web view trace listeners are only created when the early current platform is 2
    private fun createWebViewTraceListenerFactory(): ParameterizedFactory<WebViewTraceEventListener?, Long>? {
        val context = ServiceLocator.getContext()
        return if (SettingsManager.getInstance().getEarlyCurrentPlatform(context) == SettingsManager.PLATFORM_ANDROID) {
            WebViewTraceListenerFactoryUiTraceDecorator(
                ServiceLocator.getWebViewTraceEventListenerFactory(),
                WebViewTraceConfigsProvider(),
                WebViewTraceManagerProvider()
            )
        } else null
    }

    private fun createUiTracesManager(): UiTracesManagerImpl {
        // This runs while getManager holds the service locator lock. The nested
        // getCompositeApmUiTraceActivityCallbacks and getUiTracesRepo calls take the same monitor
        // again, which works because JVM monitors are reentrant. The manager gets the same
        // composite that getApmUiTraceActivityCallbacks returns.
        return UiTracesManagerImpl(
            getCompositeApmUiTraceActivityCallbacks(),
            NativeAutomaticUiTraceHandlerProvider(),
            CPAutomaticUiTraceHandlerProvider(),
            CustomUiTraceHandlerActivityCallbacksProvider(),
            ServiceLocator.getApmConfigurationProvider(),
            getUiTracesExecutor(),
            getUiTracesRepo(),
            InstabugInternalTrackingDelegate.getInstance(),
            ServiceLocator.getDeviceStateProvider(),
            SettingsManager.getInstance(),
            ServiceLocator.getApmLogger(),
            ContextProvider()
        )
    }

    private fun createUiTraceHandler(): UiTraceHandler? {
        // This yields null instead of a handler when ServiceLocator has no session metadata cache
        // handler.
        return ServiceLocator.getSessionMetaDataCacheHandler()?.let { sessionCacheHandler ->
            UiTraceHandlerImpl(
                ServiceLocator.getUiTraceCacheHandler(),
                sessionCacheHandler,
                ServiceLocator.getApmConfigurationProvider(),
                ServiceLocator.getApmLogger()
            )
        }
    }

    private fun getUiTracesRepo(): UiTracesRepo {
        return cachedUiTracesRepo ?: synchronized(ServiceLocator.getServiceLocatorLock()) {
            cachedUiTracesRepo ?: createUiTracesRepo().also {
                cachedUiTracesRepo = it
            }
        }
    }

    private fun createUiTracesRepo(): UiTracesRepo {
        // The repo gets provider objects for the handler and the wrapper factory rather than the
        // objects themselves.
        return UiTracesRepoImpl(
            UiTraceHandlerProvider(),
            UiTraceWrapperFactoryProvider(),
            ServiceLocator.getApmLogger(),
            createUiTracesWrapperHandler()
        )
    }

    private fun createUiTracesWrapperHandler(): UiTraceWrapperHandlerImpl {
        return UiTraceWrapperHandlerImpl(
            BatteryLevelChangeBroadcastProvider(),
            PowerSaveModeBroadcastProvider(),
            WebViewTraceManagerProvider(),
            ServiceLocator.getSessionHandler()
        )
    }

    @JvmStatic
    fun getUiTracesExecutor(): Executor {
        // The handlers, repo, manager and choreographer built here all share this executor.
        // Because it is single-threaded, their tasks run one at a time in the order they were
        // submitted.
        return lazyUiTracesExecutor
    }

    /**
     * Kotlin's lazy is synchronized by default, so the pooled executor is created once, on first
     * use, even with concurrent callers.
     */
    private val lazyUiTracesExecutor: Executor by lazy {
        PoolProvider.getSingleThreadExecutor("ui-traces-ordered-executor")
    }

    private fun isBelowJellybean(): Boolean {
        // Jelly Bean is API level 16, so any lower reported version disables the manager and the
        // composite callbacks.
        return BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN
    }
}
