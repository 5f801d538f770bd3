/*
 * Exposes the network diagnostics enabled flag as a Boolean property backed by a core preference,
 * so every read and write goes straight to the value stored under network_diagnostics_callback.
 * Until a value is written, the flag reads as true. That means the feature counts as enabled
 * before any backend configuration arrives.
 */
package com.instabug.library.networkDiagnostics.configuration

import com.instabug.library.internal.sharedpreferences.corePref

/**
 * A provider for handling network diagnostics enabled/disabled preference.
 *
 * This class uses delegate properties from [corePref] to read and write values to SharedPreferences,
 * managing the state of network diagnostics.
 */
internal class PrefsNetworkDiagnosticsProvider: NetworkDiagnosticsConfigurationProvider {
    /**
     * Preference that represents whether the network diagnostics callback feature is enabled.
     * Maps to the `network_diagnostics_callback` key in SharedPreferences.
     *
     * Defaults to `true` if not set.
     */
    private val enabledPreference = corePref(NETWORK_DIAGNOSTICS_CALLBACK_KEY, true)
    /**
     * Public property to access whether network diagnostics are enabled.
     * This property reads and writes directly to [enabledPreference].
     *
     * @return `true` if enabled, `false` if disabled.
     */
    override var networkDiagnosticsEnabled: Boolean by enabledPreference

    /**
     * The key matches the JSON field that the response handler reads from the backend
     * configuration.
     */
    companion object {
        /**
         * Key used in SharedPreferences to store the network diagnostics enabled state.
         */
        private const val NETWORK_DIAGNOSTICS_CALLBACK_KEY = "network_diagnostics_callback"
    }
}
