/*
 * Starts the network diagnostics manager and subscribes once to core events, so each fetched
 * feature config reaches the network-interception handler and then the network-diagnostics
 * settings.
 */
package com.instabug.library.core

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.networkDiagnostics.configuration.NetworkDiagnosticsResponseHandler
import com.instabug.library.networkinterception.NetworkInterceptionServiceLocator
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * Starts the network diagnostics with the SDK and hands each fetched feature config to the
 * network-interception and network-diagnostics settings.
 */
internal object NetworkFeaturesStarter {

    /**
     * Non-null once the subscription exists, which keeps start() from subscribing twice.
     */
    private var featuresSubscription: IBGDisposable? = null

    @JvmStatic
    @Synchronized
    fun start() {
        // Runs on every start() call, unlike the subscription below.
        CoreServiceLocator.getNetworkDiagnosticsManager().start()
        if (featuresSubscription == null) featuresSubscription = IBGCoreEventSubscriber.subscribe { event ->
            if (event is IBGSdkCoreEvent.FeaturesFetched) runCatching {
                // Runs on the thread that posted the event. Malformed JSON throws here and
                // onFailure logs it, so neither handler sees it.
                val features = JSONObject(event.response)
                NetworkInterceptionServiceLocator.configurationHandler().onFeaturesResponse(features)
                // Reached only if the interception handler returned normally.
                NetworkDiagnosticsResponseHandler().applyResponse(features)
            }.onFailure { InstabugSDKLogger.e("IBG-Core", "Applying the network config failed: $it", it) }
        }
    }
}
