/*
 * Shared configuration gate for app flow APIs. It logs with the given API name when it rejects.
 * The class is open, and subclasses reuse apiName, the flow configuration and the logger.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.log.logAPMSdkDisabled
import com.instabug.apm.appflow.log.logFeatureBEDisabled
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

internal open class ConfigurationsValidator(
        protected val apiName: String,
        private val apmConfigurations: APMConfigurationProvider,
        protected val appFLowConfigurations: AppFlowConfigurationProvider,
        protected val logger: Logger
) : Validator<Unit> {

    /**
     * The SDK-enabled check comes first and has its own log. After that, both the APM feature
     * availability and the flow feature flag must be true; otherwise it logs feature-disabled.
     */
    override fun isValid(item: Unit) = when {
        !apmConfigurations.isAPMSdkEnabled() -> logger.logAPMSdkDisabled(apiName).let { false }
        apmConfigurations.isAPMFeatureAvailable() && appFLowConfigurations.featureEnabled -> true
        else -> logger.logFeatureBEDisabled(apiName).let { false }
    }
}
