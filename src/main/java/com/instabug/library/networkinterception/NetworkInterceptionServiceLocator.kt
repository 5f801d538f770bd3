/*
 * Builds the network-interception configuration objects and shares them between callers. One
 * provider, created lazily and backed by core preferences, is the single store: the parser
 * returned by configurationHandler writes backend settings into it, and getAutoMaskingSanitizer
 * reads masking keys from it. Each sanitizer is built from the key sets stored at the moment it is
 * requested, so it picks up parsed updates only when requested again.
 */
package com.instabug.library.networkinterception

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler
import com.instabug.library.internal.crossplatform.CoreCPConfigurationsProvider
import com.instabug.library.internal.sharedpreferences.corePrefFactory
import com.instabug.library.model.NetworkLog
import com.instabug.library.networkinterception.config.AutoMaskingKeys
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.config.NetworkConfigParser
import com.instabug.library.networkinterception.config.PreferencesConfigurationProvider
import com.instabug.library.networkinterception.sanitization.NetworkLogSanitizer
import com.instabug.library.sanitize.Sanitizer
import java.util.Locale

object NetworkInterceptionServiceLocator {

    /**
     * The lazy delegate creates the provider on first access and returns that same instance
     * afterwards, so the parser and every sanitizer work on shared state.
     */
    @get:JvmStatic
    val configurationProvider: IBGNetworkInterceptionConfigurationProvider by lazy {
        PreferencesConfigurationProvider(corePrefFactory())
    }

    /**
     * Each call creates a new parser, but all of them write to the one shared provider.
     */
    @JvmStatic
    fun configurationHandler(): FeatureFlagsConfigsHandler =
        NetworkConfigParser(configurationProvider, CoreCPConfigurationsProvider)

    // The common keys are masked in headers as well as in query parameters
    private fun getAutoMaskingHeaderKeysLowerCase(): Set<String> =
        (AutoMaskingKeys.commonKeys() + configurationProvider.autoMaskingBEHeaderKeys)
            .map { it.lowercase(Locale.ROOT) }
            .toSet()

    /**
     * Built the same way as the header set but from the backend query keys, so the two sets share
     * the common keys and differ only in their backend additions.
     */
    private fun getAutoMaskingQueryKeysLowerCase(): Set<String> =
        (AutoMaskingKeys.commonKeys() + configurationProvider.autoMaskingBEQueryKeys)
            .map { it.lowercase(Locale.ROOT) }
            .toSet()

    @JvmStatic
    fun getAutoMaskingSanitizer(): Sanitizer<NetworkLog> =
        NetworkLogSanitizer(getAutoMaskingHeaderKeysLowerCase(), getAutoMaskingQueryKeysLowerCase())
}
