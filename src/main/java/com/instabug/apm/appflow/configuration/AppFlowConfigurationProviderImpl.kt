/*
 * Stores app flow settings in preference-backed properties, each with its own key and default, and
 * exposes them through AppFlowConfigurationProvider. Reads and writes go straight through the
 * delegates, except for the request and store limits. Those two are stored raw and passed through
 * LimitConstraintApplier on every read.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class AppFlowConfigurationProviderImpl(
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: APMPreferencePropertyFactory,
) : AppFlowConfigurationProvider {


    private val featureEnabledPref = preferencePropertyFactory.create(
        "key_app_flows_feature_enabled", false
    )
    private val attributesEnabledPref = preferencePropertyFactory.create(
        "key_app_flow_attributes_enabled", true
    )
    private val requestLimitPref = preferencePropertyFactory.create(
        "key_app_flows_request_limit", 200
    )
    private val storeLimitPref = preferencePropertyFactory.create(
        "key_app_flows_store_limit", 1000
    )
    private val attributesStoreLimitPref = preferencePropertyFactory.create(
        "key_app_flow_attributes_store_limit", 5
    )

    private val idlingTimeThresholdMsPref = preferencePropertyFactory.create(
        "key_app_flows_idling_time_threshold_ms", 60000
    )

    override var featureEnabled by featureEnabledPref
    private var _requestLimit by requestLimitPref
    private var _storeLimit by storeLimitPref
    override var attributesEnabled by attributesEnabledPref
    override var attributesStoreLimit by attributesStoreLimitPref
    override var idlingTimeThresholdMs by idlingTimeThresholdMsPref

    /**
     * True only when APM as a whole and this feature are both enabled; featureEnabled alone does
     * not reflect APM.
     */
    override val enabled: Boolean
        get() = apmConfigurationProvider.isAPMEnabled() && featureEnabled

    /**
     * Only the read is constrained; the stored preference keeps whatever value was set.
     */
    override var requestLimit
        get() = _requestLimit.run(limitApplier::applyConstraints)
        set(value) { _requestLimit = value }

    override var storeLimit
        get() = _storeLimit.run(limitApplier::applyConstraints)
        set(value) { _storeLimit = value }

    /**
     * Clears all six preferences, including the feature flag, in the call the configuration
     * handler makes when the feature is off or its section is missing.
     */
    override fun reset() {
        featureEnabledPref.clear()
        attributesEnabledPref.clear()
        requestLimitPref.clear()
        storeLimitPref.clear()
        attributesStoreLimitPref.clear()
        idlingTimeThresholdMsPref.clear()
    }
}
