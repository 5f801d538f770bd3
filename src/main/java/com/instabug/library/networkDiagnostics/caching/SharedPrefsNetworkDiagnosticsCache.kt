/*
 * Persists one network diagnostics wrapper as a single serialized string in the app's private
 * "instabug" SharedPreferences file. The preferences and one shared editor are resolved from the
 * context provider only at construction. If the context is null then, every save and clear does
 * nothing and every load returns the fallback. Saves and clears commit synchronously on the
 * caller's thread. Loads read straight from the preferences and fall back to a wrapper with two
 * fresh RequestStats.
 */
package com.instabug.library.networkDiagnostics.caching

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsWrapper
import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsWrapperSerializer
import com.instabug.library.networkDiagnostics.model.RequestStats

/**
 * Handles caching of network diagnostics to SharedPreferences.
 * It provides an interface for saving, loading, and clearing the diagnostics data.
 *
 * @property contextProvider A lambda function that provides a [Context] instance.
 * This is used to get SharedPreferences.
 *
 * The SharedPreferences instance and its editor are created once, when the cache is constructed.
 */
internal class SharedPrefsNetworkDiagnosticsCache(
    private val contextProvider: () -> Context?,
) : NetworkDiagnosticsCache {
    /**
     * SharedPreferences instance used for storing network diagnostics.
     * It is retrieved once using the provided [contextProvider] when the cache is created,
     * and is null if no context is available at that time.
     */
    private val sharedPreferences = contextProvider()?.getSharedPreferences("instabug", Context.MODE_PRIVATE)

    /**
     * [SharedPreferences.Editor] instance used for applying changes to the [sharedPreferences].
     * The editor is created once from [sharedPreferences].
     */
    private val editor = sharedPreferences?.edit()

    companion object {
        // Single key under which the whole wrapper is stored, so each save overwrites the previous
        // value rather than adding to it.
        private const val NETWORK_DIAGNOSTICS_CACHE_KEY = "network_diagnostics_wrapper"
    }

    /**
     * Saves the given [NetworkDiagnosticsWrapper] to the cache.
     * The diagnostics data is serialized to a string using [NetworkDiagnosticsWrapperSerializer]
     * and then stored in SharedPreferences with the key [NETWORK_DIAGNOSTICS_CACHE_KEY].
     *
     * @param networkDiagnosticsWrapper The [NetworkDiagnosticsWrapper] object to save.
     */
    override fun saveDiagnostics(networkDiagnosticsWrapper: NetworkDiagnosticsWrapper) {
        // The same editor instance is reused for every call; commit writes synchronously and its
        // success result is ignored.
        editor?.putString(
            NETWORK_DIAGNOSTICS_CACHE_KEY,
            NetworkDiagnosticsWrapperSerializer.serialize(networkDiagnosticsWrapper)
        )?.commit()
    }

    /**
     * Clears the cached [NetworkDiagnosticsWrapper] from SharedPreferences.
     * The entry associated with [NETWORK_DIAGNOSTICS_CACHE_KEY] is removed.
     */
    override fun clearDiagnostics() {
        editor?.remove(NETWORK_DIAGNOSTICS_CACHE_KEY)?.commit()
    }

    /**
     * Loads the [NetworkDiagnosticsWrapper] from the cache.
     * It retrieves the serialized string from SharedPreferences using [NETWORK_DIAGNOSTICS_CACHE_KEY]
     * and then deserializes it back into a [NetworkDiagnosticsWrapper] object using
     * [NetworkDiagnosticsWrapperSerializer].
     * If no data is found or deserialization fails, a new [NetworkDiagnosticsWrapper]
     * with default [RequestStats] objects is returned.
     *
     * @return The loaded [NetworkDiagnosticsWrapper] or a new instance with default values.
     */
    override fun loadDiagnostics(): NetworkDiagnosticsWrapper {
        // A missing key yields the empty default, which is still passed to the deserializer; the
        // chain is null only when no SharedPreferences was obtained.
        val diagnosticsString = sharedPreferences?.getString(NETWORK_DIAGNOSTICS_CACHE_KEY, "")
        val networkDiagnosticsWrapper = diagnosticsString?.let {
            NetworkDiagnosticsWrapperSerializer.deserialize(it)
        }
        // Any null from the steps above, whether from no preferences or from a null
        // deserialization result, becomes a wrapper whose primary and secondary stats are both new
        // RequestStats.
        return networkDiagnosticsWrapper ?: NetworkDiagnosticsWrapper(
            primaryStats = RequestStats(),
            secondaryStats = RequestStats(),
        )
    }
}
