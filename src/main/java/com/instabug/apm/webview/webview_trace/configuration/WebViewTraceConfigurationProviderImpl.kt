/*
 * Persists WebView trace settings in preferences and exposes them through the provider interface.
 * Each setting is a PreferencesProperty with its own key and default, and the public properties
 * delegate to these with by. enabled combines two APM flags, the stored feature flag and an
 * in-memory SDK flag. Request and store limits pass through limitApplier on every read. reset
 * clears all six preferences but leaves the SDK flag alone.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import com.instabug.library.util.LimitConstraintApplier

internal class WebViewTraceConfigurationProviderImpl(
    private val apmConfig: APMConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: APMPreferencePropertyFactory
) : WebViewTraceConfigurationProvider {

    private val featureEnabledPref: PreferencesProperty<Boolean> =
        preferencePropertyFactory.create(KEY_WEB_VIEW_TRACE_FEATURE_ENABLED, false)

    private val requestLimitPref: PreferencesProperty<Int> =
        preferencePropertyFactory.create(KEY_WEB_VIEW_TRACE_REQUEST_LIMIT, REQUEST_LIMIT_DEFAULT)

    /**
     * Holds the unconstrained value. Reads through requestLimit apply the constraints, while
     * writes store the value as given.
     */
    private var _requestLimit: Int by requestLimitPref

    private val storeLimitPref: PreferencesProperty<Int> =
        preferencePropertyFactory.create(KEY_WEB_VIEW_TRACE_STORE_LIMIT, STORE_LIMIT_DEFAULT)
    private var _storeLimit: Int by storeLimitPref

    private val maxCallbackThresholdMsPref: PreferencesProperty<Int> =
        preferencePropertyFactory.create(
            KEY_WEB_VIEW_TRACE_MAX_CALLBACK_THRESHOLD,
            MAX_CALLBACK_THRESHOLD_MS_DEFAULT
        )

    private val partialViewEnabledPref: PreferencesProperty<Boolean> =
        preferencePropertyFactory.create(KEY_WEB_VIEW_TRACE_PARTIAL_FEATURE_ENABLED, false)

    private val partialViewPercentagePref: PreferencesProperty<Float> =
        preferencePropertyFactory.create(
            KEY_WEB_VIEW_TRACE_PARTIAL_VIEW_PERCENTAGE,
            PARTIAL_VIEW_PERCENTAGE_DEFAULT
        )

    /**
     * Kept only in memory, starting true for each instance, and reset does not touch it.
     */
    private var sdkEnabled: Boolean = true

    /**
     * All four must be true. For example, a stored feature flag of true with setSdkEnabled(false)
     * still gives false.
     */
    override val enabled: Boolean
        get() = apmConfig.isUiTraceEnabled && apmConfig.isAutoUiLoadingMetricsEnabled &&
                featureEnabled && getSdkEnabled()

    override var featureEnabled: Boolean by featureEnabledPref

    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    override var maxCallbackThresholdMs: Int by maxCallbackThresholdMsPref

    override var partialViewEnabled: Boolean by partialViewEnabledPref

    override var partialViewPercentage: Float by partialViewPercentagePref

    override fun setSdkEnabled(sdkEnabled: Boolean) {
        this.sdkEnabled = sdkEnabled
    }

    fun getSdkEnabled() = sdkEnabled

    /**
     * Only the stored preferences are cleared; sdkEnabled keeps its current value.
     */
    override fun reset() {
        featureEnabledPref.clear()
        requestLimitPref.clear()
        storeLimitPref.clear()
        maxCallbackThresholdMsPref.clear()
        partialViewEnabledPref.clear()
        partialViewPercentagePref.clear()
    }

    companion object {
        private const val KEY_WEB_VIEW_TRACE_FEATURE_ENABLED = "key_web_view_trace_feature_enabled"
        private const val KEY_WEB_VIEW_TRACE_REQUEST_LIMIT = "key_web_view_trace_request_limit"
        private const val KEY_WEB_VIEW_TRACE_STORE_LIMIT = "key_web_view_trace_store_limit"
        private const val KEY_WEB_VIEW_TRACE_MAX_CALLBACK_THRESHOLD =
            "key_web_view_trace_max_callback_threshold"
        private const val KEY_WEB_VIEW_TRACE_PARTIAL_FEATURE_ENABLED =
            "key_web_view_trace_partial_feature_enabled"
        private const val KEY_WEB_VIEW_TRACE_PARTIAL_VIEW_PERCENTAGE =
            "key_web_view_trace_partial_view_percentage"

        /**
         * These defaults match the handler's fallbacks. Changing one without the other would make
         * an absent config key and a never-synced value differ.
         */
        private const val REQUEST_LIMIT_DEFAULT = 200
        private const val STORE_LIMIT_DEFAULT = 1000
        private const val MAX_CALLBACK_THRESHOLD_MS_DEFAULT = 2000
        private const val PARTIAL_VIEW_PERCENTAGE_DEFAULT = 0.75f
    }
}
