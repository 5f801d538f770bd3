/*
 * Reads the app flow section of a configuration JSON and writes its values into
 * AppFlowConfigurationProvider, or clears the provider when the section is missing or turned off.
 * handleConfigurations checks for the "traces" key, and parseAppFlowConfigs writes the enabled
 * flag first and then either resets or caches the limits. Any exception is reported and logged
 * instead of thrown.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class AppFlowConfigurationHandler(
    private val configurationProvider: AppFlowConfigurationProvider,
) : ConfigurationHandler {

    override fun reset() {
        configurationProvider.reset()
    }

    private fun parseAppFlowConfigs(data: JSONObject) {
        // If "traces" exists but is not a JSON object, nothing is written and nothing is reset.
        data.optJSONObject(FLOWS)?.let { appFlowConfigs ->
            appFlowConfigs.optBoolean(ENABLED, false).also {
                configurationProvider.featureEnabled = it
                if (!it)
                    // Reset runs after the flag is written, and the limits below are then not
                    // cached.
                    reset()
                else
                    cacheAppFlowConfigs(appFlowConfigs)
            }
        }
    }

    private fun cacheAppFlowConfigs(appFlowConfigs: JSONObject) {
        // Missing keys fall back to the same defaults the provider's preferences use: true, 200,
        // 1000, 5 and 60000 ms.
        configurationProvider.attributesEnabled = appFlowConfigs.optBoolean(ATTRIBUTES_ENABLED, true)
        configurationProvider.requestLimit = appFlowConfigs.optInt(FLOWS_DAILY_LIMIT, 200)
        configurationProvider.storeLimit = appFlowConfigs.optInt(FLOWS_STORE_LIMIT, 1000)
        configurationProvider.attributesStoreLimit = appFlowConfigs.optInt(ATTRIBUTES_STORE_LIMIT, 5)
        configurationProvider.idlingTimeThresholdMs = appFlowConfigs.optInt(IDLING_TIME_THRESHOLD, 60000)

    }

    override fun handleConfigurations(configsJson: JSONObject?) {

        // A null configuration changes nothing.
        configsJson?.let { config ->

            runCatching {
                if (config.has(FLOWS)) parseAppFlowConfigs(config)
                else handleNullConfigurationObject()
            }.onFailure { e ->
                val errorMsg = null.constructErrorMessage(e)
                InstabugCore.reportError(e, errorMsg)
                InstabugSDKLogger.e("IBG-Core", errorMsg, e)
            }
        }
    }

    private fun handleNullConfigurationObject() {
        APMLogger.logSDKProtected("Can't parse app flow configurations, object is null.")
        reset()
    }

    private companion object {
        private const val FLOWS = "traces"
        private const val ENABLED = "enabled"

        private const val ATTRIBUTES_ENABLED = "attributes_enabled"
        private const val FLOWS_DAILY_LIMIT = "limit_per_request"
        private const val FLOWS_STORE_LIMIT = "store_limit"
        private const val ATTRIBUTES_STORE_LIMIT = "store_attributes_limit"
        private const val IDLING_TIME_THRESHOLD = "idling_time_threshold_ms"
    }
}
