/*
 * Answers whether execution traces are on by asking the configuration provider on every read. It
 * requires both APM and the trace feature flag to be on.
 */
package com.instabug.apm.configuration

import com.instabug.apm.di.ServiceLocator

class APMPerSessionConfigurationProviderImpl(
    private val configurationProvider: APMConfigurationProvider = ServiceLocator.getApmConfigurationProvider()
) : APMPerSessionConfigurationProvider {
    override val isExecutionTracesEnabled: Boolean
        get() = configurationProvider.isAPMEnabled && configurationProvider.isExecutionTraceFeatureEnabled
}
