/*
 * Decides which network interception paths are active by combining the APM and network switches
 * from apmConfig, three boolean feature flags and the result of isCurrentPlatformCpProvider. The
 * flags and the sanitization keyword set are delegated to properties built by
 * preferencePropertyFactory, each from a key and a default value. The interface setters assign
 * these privately settable properties, and reset puts every one back to its delegate default.
 */
package com.instabug.apm.networkinterception.configuration

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.configuration.APMPreferencePropertyFactory
import com.instabug.apm.di.Provider

internal class NetworkInterceptionConfigurationProviderImpl(
    private val apmConfig: APMConfigurationProvider,
    preferencePropertyFactory: APMPreferencePropertyFactory,
    private val isCurrentPlatformCpProvider: Provider<Boolean>
) : NetworkInterceptionConfigurationProvider {

    // region isEnabled
    override fun isNativeInterceptionEnabled(): Boolean =
        isNativeInterceptionEnabled(cpNativeInterceptionFeatureEnabled)

    /**
     * When the platform check returns false, spans depend on the network switch alone. When it
     * returns true, they also need both the native interception flag and the spans flag. For
     * example, network on, platform true, native true and spans false gives false.
     */
    override fun isNetworkSpansEnabled(): Boolean =
        isNativeInterceptionEnabled(cpNativeInterceptionFeatureEnabled && networkSpansFeatureEnabled)

    /**
     * This ignores the platform check, so unlike isNativeInterceptionEnabled it can be true while
     * the provider returns false.
     */
    override fun isCPNativeInterceptionEnabled(): Boolean =
        isNetworkEnabled() && cpNativeInterceptionFeatureEnabled

    /**
     * Applies only when the platform provider returns false, and no feature flag affects it.
     */
    override fun isUrlConnectionInterceptionEnabled(): Boolean =
        isNetworkEnabled() && !isCurrentPlatformCpProvider.invoke()

    /**
     * Needs the native interception conditions plus the gRPC flag read from the APM configuration.
     */
    override fun isGrpcInterceptionEnabled(): Boolean =
        isNativeInterceptionEnabled() && apmConfig.isNetworkGrpcInterceptionFeatureEnabled()

    /**
     * Gated by the overall APM switch rather than the network switch.
     */
    override fun isKeywordSanitizationEnabled(): Boolean =
        apmConfig.isAPMEnabled() && keywordSanitizationFeatureEnabled
    //endregion

    // Property setters are renamed on the JVM so they don't clash with the interface setters
    @set:JvmName("updateCpNativeInterceptionFeatureEnabled")
    var cpNativeInterceptionFeatureEnabled: Boolean by preferencePropertyFactory.create(
        "cp_native_interception_enabled",
        true
    )
        private set

    override fun setCpNativeInterceptionFeatureEnabled(isEnabled: Boolean) {
        cpNativeInterceptionFeatureEnabled = isEnabled
    }

    @set:JvmName("updateNetworkSpansFeatureEnabled")
    var networkSpansFeatureEnabled: Boolean by preferencePropertyFactory.create(
        "network_spans_enabled",
        false
    )
        private set

    override fun setNetworkSpansFeatureEnabled(isEnabled: Boolean) {
        networkSpansFeatureEnabled = isEnabled
    }

    @set:JvmName("updateKeywordSanitizationFeatureEnabled")
    var keywordSanitizationFeatureEnabled: Boolean by preferencePropertyFactory.create(
        "IS_KW_SANITIZATION_FEATURE_ENABLED",
        true
    )
        private set

    override fun setKeywordSanitizationFeatureEnabled(isEnabled: Boolean) {
        keywordSanitizationFeatureEnabled = isEnabled
    }

    /**
     * Both accessors are renamed because the interface also declares a matching get method.
     */
    @get:JvmName("readIBGSanitizationKeywords")
    @set:JvmName("updateIBGSanitizationKeywords")
    private var iBGSanitizationKeywords: Set<String> by preferencePropertyFactory.create(
        "SANITIZATION_KEYWORDS",
        DEFAULT_IBG_SANITIZATION_KEYWORDS
    )

    override fun setIBGSanitizationKeywords(keywords: Set<String>) {
        iBGSanitizationKeywords = keywords
    }

    override fun getIBGSanitizationKeywords(): Set<String> = iBGSanitizationKeywords

    /**
     * Restores sanitization on with the default keywords, spans off and native interception on,
     * the same values used as each delegate's default.
     */
    override fun reset() {
        resetKeywordSanitizationConfigurations()
        setNetworkSpansFeatureEnabled(false)
        setCpNativeInterceptionFeatureEnabled(true)
    }

    override fun resetIBGSanitizationKeywords() {
        setIBGSanitizationKeywords(DEFAULT_IBG_SANITIZATION_KEYWORDS)
    }

    /**
     * Declared on this class only, so callers holding the interface type cannot reach it.
     */
    fun resetKeywordSanitizationConfigurations() {
        setKeywordSanitizationFeatureEnabled(true)
        resetIBGSanitizationKeywords()
    }

    private fun isNetworkEnabled() = apmConfig.isNetworkEnabled()

    /**
     * True when the network switch is on and either the platform check returns false or
     * cpCondition holds. The provider is invoked on every call, so its answer is not cached here.
     */
    private fun isNativeInterceptionEnabled(cpCondition: Boolean) =
        isNetworkEnabled() && (!isCurrentPlatformCpProvider.invoke() || cpCondition)

}
