/*
 * Implements the provider by persisting backend-supplied values through preference-backed
 * delegated properties. Each property is created by the factory with a key and a default. The two
 * SDK-side switches are plain in-memory fields that start true. Derived flags combine these: body
 * capture needs both its backend and SDK parts. W3C header attaching needs its availability flag
 * and the percentage-based trace-id feature. Percentage values are held as PercentageFeature
 * objects whose isEnabled decides availability, and a null stored feature counts as off. reset
 * clears every persisted value but leaves the in-memory switches as they are.
 */
package com.instabug.library.networkinterception.config

import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import com.instabug.library.internal.sharedpreferences.PreferencesPropertyFactory
import com.instabug.library.percentagefeatures.PercentageFeature
import com.instabug.library.percentagefeatures.resolvePercentages

class PreferencesConfigurationProvider(
    preferencesPropertyFactory: PreferencesPropertyFactory,
) : IBGNetworkInterceptionConfigurationProvider {

    /**
     * The preference object is kept next to its delegated property so reset can clear it, while
     * reads and writes go through the delegate.
     */
    private val w3CNetworkExternalTraceIdPercentagePreference: PreferencesProperty<PercentageFeature?> =
        preferencesPropertyFactory.create(
            key = "W3C_EXTERNAL_TRACE_ID_AVAILABLE",
            default = PercentageFeature(),
        )
    private var w3CNetworkExternalTraceIdPercentageFeature: PercentageFeature? by w3CNetworkExternalTraceIdPercentagePreference

    /**
     * Unlike the W3C default, the masking default sets beValue to 0.0 explicitly.
     */
    private val autoMaskingPercentagePreference: PreferencesProperty<PercentageFeature?> =
        preferencesPropertyFactory.create(
            key = "AUTOMASKING_AVAILABLE",
            default = PercentageFeature().apply { beValue = 0.0 },
        )
    private var autoMaskingPercentageFeature: PercentageFeature? by autoMaskingPercentagePreference

    private val attachingGeneratedW3CExternalTraceIdFeatureAvailablePreference: PreferencesProperty<Boolean> =
        preferencesPropertyFactory.create(
            key = "GENERATED_W3C_ATTACHING_AVAILABLE",
            default = false,
        )
    @set:JvmName("storeAttachingGeneratedW3CExternalTraceIdFeatureAvailable")
    private var attachingGeneratedW3CExternalTraceIdFeatureAvailable: Boolean by attachingGeneratedW3CExternalTraceIdFeatureAvailablePreference

    private val attachingCapturedW3CExternalTraceIdFeatureAvailablePreference: PreferencesProperty<Boolean> =
        preferencesPropertyFactory.create(
            key = "CAPTURED_W3C_ATTACHING_AVAILABLE",
            default = false,
        )
    @set:JvmName("storeAttachingCapturedW3CExternalTraceIdFeatureAvailable")
    private var attachingCapturedW3CExternalTraceIdFeatureAvailable: Boolean by attachingCapturedW3CExternalTraceIdFeatureAvailablePreference

    /**
     * Not persisted: every new provider instance starts with SDK-side masking on, and neither
     * reset method changes it.
     */
    override var isAutoMaskingSDKEnabled: Boolean = true

    private val autoMaskingBEHeaderKeysPreference: PreferencesProperty<Set<String>> =
        preferencesPropertyFactory.create(
            key = "AUTOMASKING_HEADER_KEYS",
            default = AutoMaskingKeys.defaultHeaderKeys(),
        )
    /**
     * The parser writes the backend "header_additions" set here, and the service locator merges it
     * with the common keys when building a sanitizer.
     */
    override var autoMaskingBEHeaderKeys: Set<String> by autoMaskingBEHeaderKeysPreference

    private val autoMaskingBEQueryKeysPreference: PreferencesProperty<Set<String>> =
        preferencesPropertyFactory.create(
            key = "AUTOMASKING_QUERY_KEYS",
            default = AutoMaskingKeys.defaultQueryKeys(),
        )
    override var autoMaskingBEQueryKeys: Set<String> by autoMaskingBEQueryKeysPreference

    private val isNetworkLogBodyEnabledByBEPreference: PreferencesProperty<Boolean> =
        preferencesPropertyFactory.create(
            key = "log_body",
            default = true,
        )
    /**
     * Stored under the same name as the backend JSON field, and the parser writes true when that
     * field is absent.
     */
    override var isNetworkLogBodyEnabledByBE: Boolean by isNetworkLogBodyEnabledByBEPreference

    override var isNetworkLogBodyEnabledBySDK: Boolean = true

    /**
     * Example: SDK true and backend false gives false, so bodies are captured only when both sides
     * allow it.
     */
    override val shouldCaptureNetworkBodyLogs: Boolean
        get() = this.isNetworkLogBodyEnabledBySDK && this.isNetworkLogBodyEnabledByBE

    /**
     * Example: captured-header attaching available but trace-id feature disabled gives false. The
     * generated-header flag below follows the same rule.
     */
    override val isAttachingCapturedW3CExternalTraceIdEnabled: Boolean
        get() = this.isAttachingCapturedW3CExternalTraceIdFeatureAvailable() && this.isW3CNetworkExternalTraceIdEnabled

    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable(): Boolean =
        attachingCapturedW3CExternalTraceIdFeatureAvailable

    override val isAttachingGeneratedW3CExternalTraceIdEnabled: Boolean
        get() = this.isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() && this.isW3CNetworkExternalTraceIdEnabled

    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable(): Boolean =
        attachingGeneratedW3CExternalTraceIdFeatureAvailable

    override val isAutoMaskingAvailable: Boolean
        get() = autoMaskingPercentageFeature?.isEnabled ?: false

    /**
     * Available from the stored percentage feature and enabled from the in-memory SDK switch; both
     * must be true.
     */
    override val isAutoMaskingEnabled: Boolean
        get() = this.isAutoMaskingAvailable && this.isAutoMaskingSDKEnabled

    override val isW3CNetworkExternalTraceIdEnabled: Boolean
        get() {
            val percentageFeature = w3CNetworkExternalTraceIdPercentageFeature
            return percentageFeature?.isEnabled ?: false
        }

    /**
     * Ends with resetAutoMasking, so the masking percentage and key sets are cleared in the same
     * pass as the W3C and body-logging values.
     */
    override fun reset() {
        w3CNetworkExternalTraceIdPercentagePreference.clear()
        attachingGeneratedW3CExternalTraceIdFeatureAvailablePreference.clear()
        attachingCapturedW3CExternalTraceIdFeatureAvailablePreference.clear()
        isNetworkLogBodyEnabledByBEPreference.clear()
        resetAutoMasking()
    }

    override fun resetAutoMasking() {
        autoMaskingPercentagePreference.clear()
        autoMaskingBEQueryKeysPreference.clear()
        autoMaskingBEHeaderKeysPreference.clear()
    }

    /**
     * Copies the stored feature through toJson and fromJson into a fresh object, applies the
     * backend percentage to that copy, and then assigns the copy back. The assignment to the
     * delegated property is what persists the change. When nothing is stored, the percentage is
     * applied to a new PercentageFeature instead.
     */
    override fun setAutoMaskingFeatureAvailabilityPercentage(percentage: Double) {
        val updatedPercentageFeature = PercentageFeature()

        autoMaskingPercentageFeature?.let {
            updatedPercentageFeature.fromJson(it.toJson())
        }
        resolvePercentages(
            percentageFeature = updatedPercentageFeature,
            beValue = percentage
        )
        autoMaskingPercentageFeature = updatedPercentageFeature
    }

    /**
     * Resolves the percentage in place on the stored object, then assigns the same object back so
     * the change is persisted. When the stored value is null, nothing is resolved and null is
     * written again.
     */
    override fun setW3CNetworkExternalTraceIdFeatureAvailabilityPercentage(percentage: Double) {
        val remoteWithFallback = w3CNetworkExternalTraceIdPercentageFeature
        remoteWithFallback?.let { resolvePercentages(it, percentage) }
        w3CNetworkExternalTraceIdPercentageFeature = remoteWithFallback
    }

    /**
     * Plain writes to the persisted flags; each value from the parser replaces the previous one.
     */
    override fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(isAvailable: Boolean) {
        attachingGeneratedW3CExternalTraceIdFeatureAvailable = isAvailable
    }

    override fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(isAvailable: Boolean) {
        attachingCapturedW3CExternalTraceIdFeatureAvailable = isAvailable
    }
}
