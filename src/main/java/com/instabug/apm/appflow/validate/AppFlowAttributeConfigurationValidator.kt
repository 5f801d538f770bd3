/*
 * Adds an attributes-enabled check on top of the shared configuration check. Because of &&, the
 * attribute flag is read and logged only when the base check passes.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.log.logFeatureBEDisabled
import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Validator

internal class AppFlowAttributeConfigurationValidator(
        apiName: String,
        apmConfigurations: APMConfigurationProvider,
        appFLowConfigurations: AppFlowConfigurationProvider,
        logger: Logger
) : ConfigurationsValidator(apiName, apmConfigurations, appFLowConfigurations, logger), Validator<Unit> {

    /**
     * Returns the flag as is. It logs feature-disabled under the API name only when the flag is
     * false.
     */
    private fun validateAttributeConfigurationsAndLogIfNot() = appFLowConfigurations.attributesEnabled.also {
        if (!it) logger.logFeatureBEDisabled(apiName)
    }

    override fun isValid(item: Unit) = super.isValid(item) && validateAttributeConfigurationsAndLogIfNot()
}
