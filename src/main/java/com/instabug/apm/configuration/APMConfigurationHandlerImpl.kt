/*
 * Parses the fetched feature config as JSON and applies it in a fixed order. SDK-wide handlers get
 * the whole root first. Then the APM availability flag is stored, and the "apm" section's values
 * are written to the configuration provider, or the features are switched off. Next, the APM
 * parts' handlers get either the section or a reset. Last, the implementation is told that the
 * configuration changed. Any exception on the way is reported as a non-fatal and turns into a
 * false result.
 */
package com.instabug.apm.configuration

import com.instabug.apm.APMImplementation
import com.instabug.apm.di.Provider
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider
import com.instabug.library.diagnostics.IBGDiagnostics
import org.json.JSONObject

/**
 * Reads the "apm" section of the feature config (see [handleApmSection] for its keys), hands the
 * whole config to the SDK-level handlers and the "apm" section to the APM parts' handlers, then lets
 * the running parts start or stop by the new state.
 */
internal class APMConfigurationHandlerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val networkInterceptionConfigurationProvider: NetworkInterceptionConfigurationProvider?,
    private val sdkConfigurationHandlersProvider: Provider<Array<ConfigurationHandler>?>,
    private val apmConfigurationHandlersProvider: Provider<Array<ConfigurationHandler>?>,
    private val apmImplementation: APMImplementation
) : APMConfigurationHandler {

    /**
     * The result is true only when the text parses and holds an "apm" object whose "enabled" is
     * true. A JSON or handler exception is caught by runCatching, reported in onFailure, and
     * mapped to false by getOrDefault.
     */
    override fun handleConfiguration(featuresResponse: String?): Boolean = runCatching {
        // runCatching is inline, so this return leaves handleConfiguration itself. A null response
        // gives false with no handler called and nothing reported.
        val root = JSONObject(featuresResponse ?: return false)
        // SDK-level handlers get the whole root even when APM is off or its section is missing.
        sdkConfigurationHandlersProvider()?.forEach { it.handleConfigurations(root) }
        // A missing "apm" object and one whose "enabled" is false or absent both leave apm null.
        // Both are handled the same way from here on.
        val apm = root.optJSONObject(APM)?.takeIf { it.optBoolean(ENABLED, false) }
        configurationProvider.setAPMFeatureAvailability(apm != null)
        // When APM is off, the cold, hot, UI trace, execution trace and network flags are written
        // as false, and the warm, experiments and fragment-span flags are cleared. Limits and
        // thresholds keep their stored values.
        if (apm == null) resetFeatures() else handleApmSection(apm)
        // Each APM handler gets the section when APM is on, or reset() when it is off. It never
        // gets both.
        apmConfigurationHandlersProvider()?.forEach { if (apm == null) it.reset() else it.handleConfigurations(apm) }
        // Called after every flag and handler has been updated.
        apmImplementation.onConfigurationChanged()
        apm != null
    }.onFailure { IBGDiagnostics.reportNonFatal(it, "Couldn't read the APM configuration") }.getOrDefault(false)

    /**
     * Sub-objects are read in two ways. Through section(), a missing object becomes an empty one,
     * so every setter still runs with its default; for example, no "traces" object writes the
     * trace flag false, the request limit 200, the store limit 1000 and the attributes limit 5.
     * Through optJSONObject with a fallback, a missing object calls the provider's reset methods
     * instead of writing values.
     */
    private fun handleApmSection(apm: JSONObject) = with(configurationProvider) {
        setDebugModeEnabled(apm.optBoolean("debug_mode_enabled", false))
        // A missing "sync_interval" is stored as 0.
        setSyncInterval(apm.optLong("sync_interval", 0))
        setShouldDependOnV3Session(apm.optBoolean("v3_session_enabled", false))
        // Unlike most flags here, these two default to true when the key is missing.
        setSendLegacyAPMSessions(apm.optBoolean("send_legacy_sessions", true))
        setCrashDetectionEnabled(apm.optBoolean("crash_detection_enabled", true))
        // Without a "session_store_limit" object, both stored values are cleared rather than
        // written. Inside the object, a missing size writes 300.
        apm.optJSONObject("session_store_limit")?.let {
            setSessionStoreLimitEnabled(it.optBoolean(ENABLED, false))
            setSessionStoreLimit(it.optInt("size", 300))
        } ?: run { resetSessionStoreLimitEnabledFlag(); resetSessionStoreLimit() }

        apm.section("cold_app_launches").let {
            setColdAppLaunchesFeatureEnabled(it.enabled())
            setEndColdAppLaunchFeatureEnabled(it.optBoolean("end_api_enabled", false))
            setColdAppLaunchesLimitPerRequest(it.optLong(REQUEST_LIMIT, 100))
            setColdAppLaunchesStoreLimit(it.optLong(STORE_LIMIT, 1000))
        }
        apm.section("hot_app_launches").let {
            setHotAppLaunchesFeatureEnabled(it.enabled())
            setEndHotAppLaunchFeatureEnabled(it.optBoolean("end_api_enabled", false))
            setHotAppLaunchesLimitPerRequest(it.optLong(REQUEST_LIMIT, 100))
            setHotAppLaunchesStoreLimit(it.optLong(STORE_LIMIT, 1000))
        }
        // Unlike cold and hot launches, a missing "warm_app_launches" object clears every warm
        // setting. This includes the SDK-side flag the app set.
        apm.optJSONObject("warm_app_launches")?.let {
            setWarmAppLaunchFeatureEnabled(it.enabled())
            setEndWarmAppLaunchFeatureEnabled(it.optBoolean("end_api_enabled", false))
            setWarmAppLaunchRequestLimit(it.optLong(REQUEST_LIMIT, 100))
            setWarmAppLaunchStoreLimit(it.optLong(STORE_LIMIT, 1000))
        } ?: resetWarmAppLaunchConfigurations()

        apm.section("ui").let {
            setUiTraceFeatureEnabled(it.enabled())
            setUiTraceLimitPerRequest(it.optLong(REQUEST_LIMIT, 100))
            setUiTraceStoreLimit(it.optLong(STORE_LIMIT, 1000))
            // thresholds come in milliseconds; frame durations are measured in microseconds
            setUiTraceLargeDropThreshold(it.optDouble("large_drop_threshold", 250.0).toFloat() * 1000)
            setUiTraceSmallDropThreshold(it.optDouble("small_drop_threshold", 16.0).toFloat() * 1000)
            setUiHangsFeatureEnabled(it.optBoolean("ui_hangs_enabled", false))
            // "screen_loading" is read inside "ui". If either object is missing, both loading
            // flags are written as false.
            it.section("screen_loading").let { screenLoading ->
                setUiLoadingMetricsFeatureEnabled(screenLoading.enabled())
                setEndScreenLoadingFeatureEnabled(screenLoading.optBoolean("end_api_enabled", false))
            }
        }
        apm.section("traces").let {
            setExecutionTraceFeatureEnabled(it.enabled())
            setExecutionTraceLimitPerRequest(it.optLong(REQUEST_LIMIT, 200))
            setExecutionTraceStoreLimit(it.optLong(STORE_LIMIT, 1000))
            setExecutionTraceStoreAttributesLimit(it.optInt("store_attributes_limit", 5))
        }
        apm.section("network").let {
            setNetworkEnabled(it.enabled())
            setNetworkLogsLimitPerRequest(it.optLong(REQUEST_LIMIT, 200))
            setNetworkLogsStoreLimit(it.optLong(STORE_LIMIT, 1000))
            setNetworkLogsStoreAttributesLimit(it.optInt("store_attributes_limit", 20))
            setNetworkGrpcInterceptionFeatureEnabled(it.optBoolean("grpc_enabled", false))
            setNetworkGraphQlFeatureEnabled(it.optBoolean("graphql_enabled", false))
            // These keys are applied only when an interception provider was supplied. Otherwise
            // they are skipped.
            networkInterceptionConfigurationProvider?.run {
                setNetworkSpansFeatureEnabled(it.optBoolean("network_spans_enabled", false))
                setCpNativeInterceptionFeatureEnabled(it.optBoolean("cp_native_interception_enabled", false))
                setKeywordSanitizationFeatureEnabled(it.optBoolean("keyword_sanitization_enabled", false))
                // A present array replaces the stored keywords, and repeated keywords collapse
                // into one entry of the set. A missing array resets them.
                it.optJSONArray("sanitization_keywords")
                    ?.let { keys -> setIBGSanitizationKeywords((0 until keys.length()).map(keys::getString).toSet()) }
                    ?: resetIBGSanitizationKeywords()
            }
        }
        // A missing "experiments" object clears its flag and limit. This limit is read as an Int,
        // while most other request limits are Longs.
        apm.optJSONObject("experiments")?.let {
            setExperimentsFeatureEnabled(it.enabled())
            setExperimentsLimitPerRequest(it.optInt(REQUEST_LIMIT, 200))
        } ?: run { resetExperimentsFeatureEnabledFlag(); resetExperimentsLimitPerRequest() }
        // Fragment spans follow the same pattern: present values are written, and a missing object
        // clears all three.
        apm.optJSONObject("fragment_spans")?.let {
            setFragmentSpansFeatureEnabledFlag(it.enabled())
            setFragmentSpansLimitPerRequest(it.optInt(REQUEST_LIMIT, 200))
            setFragmentSpansStoreLimit(it.optInt(STORE_LIMIT, 1000))
        } ?: run { resetFragmentSpansFeatureEnabledFlag(); resetFragmentSpansLimitPerRequest(); resetFragmentSpansStoreLimit() }
    }

    /**
     * Writes false to the five main feature flags through bound setter references. It clears the
     * warm-launch, experiments and fragment-span flags instead of writing them. The interception
     * provider is reset when present.
     */
    private fun resetFeatures() = with(configurationProvider) {
        listOf(::setColdAppLaunchesFeatureEnabled, ::setHotAppLaunchesFeatureEnabled, ::setUiTraceFeatureEnabled,
            ::setExecutionTraceFeatureEnabled, ::setNetworkEnabled).forEach { it(false) }
        resetWarmAppLaunchConfigurations()
        resetExperimentsFeatureEnabledFlag()
        resetFragmentSpansFeatureEnabledFlag()
        networkInterceptionConfigurationProvider?.reset()
    }

    /**
     * Gives an empty object when the member is missing or is not an object, so every opt call on
     * the result returns its default.
     */
    private fun JSONObject.section(name: String) = optJSONObject(name) ?: JSONObject()
    /**
     * Absent or non-boolean "enabled" reads as false.
     */
    private fun JSONObject.enabled() = optBoolean(ENABLED, false)

    private companion object {
        const val APM = "apm"
        const val ENABLED = "enabled"
        const val REQUEST_LIMIT = "limit_per_request"
        const val STORE_LIMIT = "store_limit"
    }
}
