package com.instabug.test

import android.app.Application
import com.instabug.apm.cache.handler.session.SessionCacheHandlerImpl
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.configuration.APMConfigurationProviderImpl
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.Instabug
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler
import com.instabug.library.model.common.Session
import com.instabug.library.core.CoreSessionManager
import com.instabug.library.util.threading.PoolProvider
import com.instabug.apm.lifecycle.AppLaunchLifeCycleCallbacksImpl
import com.instabug.library.core.plugin.PluginsManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.sessionV3.manager.SessionLifecycleListener
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.stubs.backend.BackendStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Starts the SDK as an app does, against the backend stand-in, for tests. Robolectric keeps the
 * SDK's statics between tests of one run, so each start first puts them back as a new process has them.
 */
object SdkTestSupport {

    private var backend: BackendStandIn? = null

    /** Starts the stand-in with the given routes data and builds the SDK with the test's Application. */
    @JvmStatic
    @JvmOverloads
    fun startSdk(routesJson: String = """{"routes":[]}""", token: String = "test-token"): BackendStandIn {
        stop()
        val server = BackendStandIn(routesJson).start()
        backend = server
        NetworkManager.setBaseUrl(server.baseUrl())
        Instabug.Builder(application(), token).build()
        return server
    }

    @JvmStatic
    fun application(): Application = RuntimeEnvironment.getApplication()

    /** A core session of the given id, as the core hands it to APM. */
    @JvmStatic
    fun coreSession(id: String): Session = object : Session {
        override fun getId() = id
        override fun getOs() = "SDK 35"
        override fun getAppVersion() = "1.0"
        override fun getUuid() = "user"
        override fun getStartTimestampMicros() = 0L
        override fun getStartNanoTime() = 0L
        override fun getVersion() = "V3"
    }

    /** Stores an APM session for a core session, as the APM session handler does when one starts. */
    @JvmStatic
    fun storeApmSession(logger: Logger = Logger(APMConfigurationProviderImpl({ it }, null))): SessionCacheModel =
        SessionCacheHandlerImpl(ExceptionHandler(), logger).insert(coreSession("core"))!!

    /** Stops the stand-in and undoes the SDK's start. */
    @JvmStatic
    fun stop() {
        CoreSessionManager.finish()
        PluginsManager.stop()
        // APM ends the run's session on its executor, then syncs: both finish against this run's backend,
        // so that the next start neither finds the session running nor receives its requests
        drain(PoolProvider.getSingleThreadExecutor(AppLaunchLifeCycleCallbacksImpl.APM_EXECUTOR))
        drain(PoolProvider.getSyncExecutor())
        backend?.stop()
        backend = null
        for (name in listOf("built", "enabled")) {
            Instabug::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        InstabugInternalTrackingDelegate::class.java.getDeclaredField("startedActivitiesCount")
            .apply { isAccessible = true }.setInt(InstabugInternalTrackingDelegate.getInstance(), 0)
        // A new process has no V3 session and starts one with its first resumed activity.
        staticField(SessionManager::class.java, "currentSession").set(null, null)
        staticField(SessionLifecycleListener::class.java, "firstResumePending").setBoolean(null, true)
    }

    /** Waits until the work already on the (single-thread) executor has run; false if it didn't in time. */
    @JvmStatic
    fun drain(executor: java.util.concurrent.Executor): Boolean {
        val ran = java.util.concurrent.CountDownLatch(1)
        executor.execute { ran.countDown() }
        return awaitCondition { ran.count == 0L }
    }

    private fun staticField(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Advances the main looper a frame at a time, as a device's frames do, until [condition] holds or
     * [timeoutMillis] pass: with the Choreographer paused, only an advancing clock runs the frame that lifts
     * a laid-out view's barrier, and `idle()` would leave every later main-thread post waiting behind it.
     */
    @JvmStatic
    @JvmOverloads
    fun awaitCondition(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }
}
