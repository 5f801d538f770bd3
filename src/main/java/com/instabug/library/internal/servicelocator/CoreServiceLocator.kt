/*
 * Holds the core's shared components. Most are built lazily on first use and then kept for the
 * process, while several getters build a new object on each call. The features dispatcher gets
 * each section handler wrapped in a Provider, so a handler is built or looked up only when its
 * Provider is invoked. Several getters read the application context at call time, so their results
 * depend on the SDK already having a context.
 */
package com.instabug.library.internal.servicelocator

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.featuresflags.configs.FeaturesResponseDispatcher
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.internal.resolver.LoggingSettingResolver
import com.instabug.library.internal.sdkexperiments.Experiment
import com.instabug.library.internal.sdkexperiments.SigningSdkExperiment
import com.instabug.library.sessionreplay.configurations.SessionReplayConfig
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigManager
import com.instabug.library.sessionV3.configurations.SessionConfigs
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.tracking.StartedActivitiesCounter
import com.instabug.library.Instabug
import com.instabug.library.networkDiagnostics.caching.NetworkDiagnosticsCache
import com.instabug.library.networkDiagnostics.caching.SharedPrefsNetworkDiagnosticsCache
import com.instabug.library.networkDiagnostics.configuration.NetworkDiagnosticsConfigurationProvider
import com.instabug.library.networkDiagnostics.configuration.PrefsNetworkDiagnosticsProvider
import com.instabug.library.networkDiagnostics.manager.NetworkDiagnosticsController
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

/** Builds and hands out the core's shared components. */
object CoreServiceLocator {

    /**
     * Each call asks the context again. Android caches preferences per name, so repeated calls
     * with one name give the same object.
     */
    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Goes through the pool provider on each call rather than keeping the executor here.
     */
    @JvmStatic
    fun getOrderedExecutor(): OrderedExecutorService = PoolProvider.getInstance().orderedExecutor

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still build only one
     * directory.
     */
    private val reproScreenshotsCacheDir by lazy { com.instabug.library.ReproScreenshotsCacheDirectory() }

    @JvmStatic
    fun getReproScreenshotsCacheDir(): com.instabug.library.WatchableSpansCacheDirectory = reproScreenshotsCacheDir

    private val hubDataWatcher by lazy { com.instabug.library.logscollection.WatchersHolder() }

    /** Watches the logs hub's data of past sessions. */
    @JvmStatic
    fun getHubDataWatcher(): com.instabug.library.logscollection.DataWatcher = hubDataWatcher

    /** Hands each fetched feature config to the handlers of its sections. */
    internal val featuresResponseDispatcher: FeatureFlagsConfigsHandler by lazy {
        // The replay entry passes the whole response as a string, while the experiments entry
        // passes only its "sdk_experiments" object.
        FeaturesResponseDispatcher(
            listOf(
                Provider { FeaturesFlagServiceLocator.featuresFlagsConfigsHandler },
                Provider { SessionConfigs },
                Provider { LoggingSettingResolver.getInstance() },
                Provider {
                    object : FeatureFlagsConfigsHandler {
                        override fun onFeaturesResponse(featuresResponse: JSONObject) =
                            sessionReplayConfig.updateConfig(featuresResponse.toString())
                    }
                },
                Provider {
                    // A new SigningSdkExperimentsProvider is made for each response, not the lazy
                    // signingSdkExperiment below. An absent section is passed as an empty object,
                    // so updateFromJson always gets a non-null argument.
                    object : FeatureFlagsConfigsHandler {
                        override fun onFeaturesResponse(featuresResponse: JSONObject) =
                            SigningSdkExperimentsProvider().updateFromJson(featuresResponse.optJSONObject("sdk_experiments") ?: JSONObject())
                    }
                }
            )
        )
    }

    /**
     * A new object is returned on each call, but its count reads the tracking delegate on every
     * access, so it gives the number at that moment.
     */
    @JvmStatic
    fun getStartedActivitiesCounter(): StartedActivitiesCounter = object : StartedActivitiesCounter {
        override val count get() = InstabugInternalTrackingDelegate.getInstance().startedActivitiesCount
    }
    private val networkDiagnosticsManager by lazy { NetworkDiagnosticsManagerProvider() }

    @JvmStatic
    fun getNetworkDiagnosticsManager(): NetworkDiagnosticsController = networkDiagnosticsManager

    internal fun getNetworkDiagnosticsConfigurationProvider(): NetworkDiagnosticsConfigurationProvider =
        PrefsNetworkDiagnosticsProvider()

    /**
     * The cache gets a lambda rather than a context, so the application context is read when the
     * cache needs it, not when the cache is built.
     */
    internal fun getNetworkDiagnosticsCachingManager(): NetworkDiagnosticsCache =
        SharedPrefsNetworkDiagnosticsCache { Instabug.getApplicationContext() }

    /**
     * Built once and shared by every caller of getSigningSDKExperiment.
     */
    private val signingSdkExperiment by lazy { SigningSdkExperiment() }

    internal fun getSigningSDKExperiment(): Experiment = signingSdkExperiment

    /** Session replay's settings, from the config's "session_replay" section and the app's repro modes. */
    internal val sessionReplayConfig: SessionReplayConfig by lazy { SessionReplayConfigManager() }

    /**
     * Returns a new subscriber on each call, so two calls with the same handler give two
     * subscribers.
     */
    @JvmStatic
    fun createActivityLifecycleSubscriber(handler: com.instabug.library.core.eventbus.DefaultActivityLifeCycleEventHandler): com.instabug.library.core.eventbus.ActivityLifecycleSubscriber =
        com.instabug.library.core.eventbus.ActivityLifecycleSubscriber(handler)

    /** Halves the limits the backend sets on low-RAM devices; other devices keep them. */
    @JvmStatic
    fun getLimitConstraintApplier(): com.instabug.library.util.LimitConstraintApplier =
        com.instabug.library.util.LimitConstraintApplier { limit ->
            val manager = Instabug.getApplicationContext()?.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            // Integer division, so a limit of 101 becomes 50 on a low-RAM device. Without a
            // context or an activity manager, the limit is kept as it is.
            if (manager?.isLowRamDevice == true) limit / 2 else limit
        }
}
