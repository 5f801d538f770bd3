/*
 * Starts the core's own features under the object's lock, so concurrent starts run one after
 * another. Each call initializes the database and session replay monitoring. Lifecycle and network
 * callbacks are registered once per Application and moved when a different Application is passed.
 * The core event subscription is made once for the process; through it, a returning network
 * triggers an SDK events sync, repro modes go to the session replay config, and fetched feature
 * configs go to the response dispatcher.
 */
package com.instabug.library.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.diagnostics.sdkEvents.SdkEventsSync
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.sessionV3.manager.SessionLifecycleListener
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * Starts the core's own features with the SDK: the database, the V3 sessions' lifecycle, the network's
 * return, and the hand-over of each fetched feature config to the handlers of its sections.
 */
internal object CoreFeaturesStarter {

    private var registeredOn: Application? = null
    private var featuresSubscription: IBGDisposable? = null

    @JvmStatic
    @Synchronized
    fun start(application: Application) {
        DatabaseManager.init(application)
        // Comparing by identity lets a repeat start with the same Application skip registering
        // again, which would otherwise deliver each lifecycle callback twice.
        if (registeredOn !== application) {
            registeredOn?.unregisterActivityLifecycleCallbacks(SessionLifecycleListener)
            registeredOn?.unregisterComponentCallbacks(SessionLifecycleListener)
            application.registerActivityLifecycleCallbacks(SessionLifecycleListener)
            application.registerComponentCallbacks(SessionLifecycleListener)
            // what waited for the network is sent when the device's network comes back
            (application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
                })
            registeredOn = application
        }
        com.instabug.library.sessionreplay.di.SRMonitoringLocator.start()
        if (featuresSubscription == null) featuresSubscription = IBGCoreEventSubscriber.subscribe { event ->
            if (event is IBGSdkCoreEvent.NetworkActivated) SdkEventsSync.sync()
            // The modes map is copied into a new mutable map, so the config does not receive the
            // event's own map.
            if (event is IBGSdkCoreEvent.ReproState) CoreServiceLocator.sessionReplayConfig.handle(event.modesMap.toMutableMap())
            if (event is IBGSdkCoreEvent.FeaturesFetched) {
                // A response that is not JSON, or a dispatcher that throws, is logged here instead
                // of being thrown out of the subscriber.
                runCatching { CoreServiceLocator.featuresResponseDispatcher.onFeaturesResponse(JSONObject(event.response)) }
                    .onFailure { InstabugSDKLogger.e("IBG-Core", "Applying the fetched features failed: $it", it) }
            }
        }
    }
}
