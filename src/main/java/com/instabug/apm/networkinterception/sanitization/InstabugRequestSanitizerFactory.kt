/*
 * Builds the sanitizer for requests to the Instabug and APM domains. It does so only when a
 * configuration provider exists and keyword sanitization is enabled. The keyword set is read from
 * the provider when create is called.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfigurationProvider
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.networkv2.utils.IBGDomainProvider

internal class InstabugRequestSanitizerFactory(
    private val networkConfigurationProvider: NetworkInterceptionConfigurationProvider?,
    private val domainProvider: IBGDomainProvider
) : Factory<Sanitizer<APMNetworkLog>?> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        // The keyword check is made on each create call, so toggling it affects only sanitizers
        // built afterwards.
        return if (networkConfigurationProvider != null && networkConfigurationProvider.isKeywordSanitizationEnabled()) {
            InstabugRequestSanitizer(
                setOf(
                    IBGDomainProvider.getInstabugDomain(),
                    IBGDomainProvider.getAPMDomain()
                ),
                networkConfigurationProvider.getIBGSanitizationKeywords())
        } else {
            // Null means no domain-specific sanitizer is built for this configuration.
            null
        }
    }
}
