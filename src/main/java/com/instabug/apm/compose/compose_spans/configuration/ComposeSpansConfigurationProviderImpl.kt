/*
 * Persists compose span settings in preference-backed properties and derives the gates that the
 * span handler checks. Backend values arrive through the setters and are stored under the keys in
 * the companion. The getters read them back, and the two limits pass through the
 * LimitConstraintApplier on every read. enabled combines the global APM switch, the backend
 * feature flag, the in-memory sdkEnabled flag and the custom layout flag.
 * screenLoadingSegmentationEnabled additionally requires the segmentation flag. reset clears every
 * stored preference but leaves sdkEnabled untouched.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import com.instabug.library.util.LimitConstraintApplier

internal class ComposeSpansConfigurationProviderImpl(
    private val apmConfig: APMConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: APMPreferencePropertyFactory,
    readOncePreferencePropertyFactory: APMPreferencePropertyFactory
) : ComposeSpansConfigurationProvider {
    /**
     * Defaults to false, so enabled stays false until a configuration with enabled set to true is
     * stored, whatever the other flags say.
     */
    private val featureEnabledPref =
        preferencePropertyFactory.create(KEY_COMPOSE_TRACE_FEATURE_ENABLED, false)

    /**
     * Built by the second factory, unlike the other five preferences, and defaults to true.
     */
    private val composeCustomLayoutBEEnabledPref =
        readOncePreferencePropertyFactory.create(KEY_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED, DEFAULT_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED)

    private val composeScreenLoadingSegmentationBeEnabledPref =
        preferencePropertyFactory.create(KEY_COMPOSE_SCREEN_LOADING_SEGMENTATION_BE_ENABLED, DEFAULT_SCREEN_LOADING_SEGMENTATION_BE_ENABLED)

    private val composeUiHangsBeEnabledPref =
        preferencePropertyFactory.create(KEY_COMPOSE_UI_HANGS_BE_ENABLED, DEFAULT_COMPOSE_UI_HANGS_BE_ENABLED)

    private val requestLimitPref =
        preferencePropertyFactory.create(KEY_COMPOSE_CACHED_LIMIT_PER_REQUEST, DEFAULT_COMPOSE_CACHED_LIMIT_PER_REQUEST)
    private val storeLimitPref =
        preferencePropertyFactory.create(KEY_COMPOSE_CACHED_SPANS_STORE_LIMIT, DEFAULT_COMPOSE_CACHED_SPANS_STORE_LIMIT)

    override var featureEnabled by featureEnabledPref

    override var composeCustomLayoutBEEnabled by composeCustomLayoutBEEnabledPref

    override var screenLoadingSegmentationBeEnabled by composeScreenLoadingSegmentationBeEnabledPref

    @set:JvmName("setUiHangsBeEnabledPref")
    private var uiHangsBeEnabled by composeUiHangsBeEnabledPref

    private var _requestLimit by requestLimitPref
    private var _storeLimit by storeLimitPref

    // initialized with true
    override var sdkEnabled = true

    /**
     * All four inputs must be true. For example, with APM on, the feature flag true and custom
     * layout true, setting sdkEnabled to false still makes this false.
     */
    override val enabled: Boolean
        get() = apmConfig.isAPMEnabled && featureEnabled && sdkEnabled && composeCustomLayoutBEEnabled

    /**
     * The raw stored value is returned only after constraints are applied. A value outside the
     * applier's bounds is stored as is but reads back constrained. With nothing stored, the
     * default of 200 is what gets constrained.
     */
    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    /**
     * Segmentation is on only when the whole feature is enabled, so switching off any of the four
     * enabled inputs also switches this off.
     */
    override val screenLoadingSegmentationEnabled: Boolean
        get() = enabled && screenLoadingSegmentationBeEnabled

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    /**
     * sdkEnabled is held in memory rather than in a preference, so it keeps its current value
     * across a reset.
     */
    override fun reset() {
        featureEnabledPref.clear()
        composeCustomLayoutBEEnabledPref.clear()
        requestLimitPref.clear()
        storeLimitPref.clear()
        composeUiHangsBeEnabledPref.clear()
        composeScreenLoadingSegmentationBeEnabledPref.clear()
    }

    override fun setUiHangsBeEnabled(isEnabled: Boolean) {
        uiHangsBeEnabled = isEnabled
    }

    companion object {
        // Preferences keys
        private const val KEY_COMPOSE_TRACE_FEATURE_ENABLED =
            "key_compose_trace_feature_enabled"

        private const val KEY_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED =
            "key_compose_layout_be_enabled"

        private const val KEY_COMPOSE_UI_HANGS_BE_ENABLED =
            "key_compose_ui_hangs_enabled"

        private const val KEY_COMPOSE_SCREEN_LOADING_SEGMENTATION_BE_ENABLED =
            "compose_screen_loading_segmentation_enabled"

        private const val KEY_COMPOSE_CACHED_LIMIT_PER_REQUEST =
            "key_compose_trace_request_limit"

        private const val KEY_COMPOSE_CACHED_SPANS_STORE_LIMIT =
            "key_compose_trace_store_limit"

        /**
         * These defaults are also the configuration handler's fallbacks for missing JSON keys.
         * Changing one affects both the preference default and the parsed fallback.
         */
        internal const val DEFAULT_COMPOSE_CACHED_LIMIT_PER_REQUEST = 200
        internal const val DEFAULT_COMPOSE_CACHED_SPANS_STORE_LIMIT = 1000

        internal const val DEFAULT_COMPOSE_CUSTOM_LAYOUT_BE_ENABLED = true
        internal const val DEFAULT_COMPOSE_UI_HANGS_BE_ENABLED = false
        internal const val DEFAULT_SCREEN_LOADING_SEGMENTATION_BE_ENABLED = false
    }
}
