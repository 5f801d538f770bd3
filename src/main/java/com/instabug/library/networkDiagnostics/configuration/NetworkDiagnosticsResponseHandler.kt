/*
 * Reads the network_diagnostics_callback flag from a configuration response, stores it through the
 * configuration provider, and clears cached diagnostics when the flag is off.
 */
package com.instabug.library.networkDiagnostics.configuration

import com.instabug.library.internal.servicelocator.CoreServiceLocator
import org.json.JSONObject

/**
 * Handles the network diagnostics configuration received from the backend.
 * Parses the "network_diagnostics_callback" boolean and persists it via the [NetworkDiagnosticsConfigurationProvider].
 */

internal class NetworkDiagnosticsResponseHandler : ConfigurationResponseHandler {

    override fun applyResponse(response: JSONObject) {
        // A missing field counts as false, which switches the feature off and also triggers the
        // cache clear below.
        val isCallbackEnabled = response.optBoolean("network_diagnostics_callback", false)

        // The flag is stored before the clear, so the persisted state is already off when the
        // cache is emptied.
        CoreServiceLocator.getNetworkDiagnosticsConfigurationProvider()
            .networkDiagnosticsEnabled = isCallbackEnabled

        // If the feature is disabled by the backend, clear any data that was already dumped to cache.
        if (isCallbackEnabled == false) {
            CoreServiceLocator.getNetworkDiagnosticsManager().clearCache()
        }
    }
}
