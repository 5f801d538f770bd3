/*
 * Reads the crashes.bg_anr flag from a features response JSON and stores it as the provider's
 * availability setting. Any parsing failure is caught, reported and logged, so it is not thrown to
 * the caller.
 */
package com.instabug.bganr

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class BackgroundAnrConfigurationsHandler(
    private val provider: IBackgroundAnrConfigurationsProvider
) : ConfigurationsHandler {

    override fun handleConfiguration(configuration: String?) {
        runCatching {
            // A null configuration changes nothing.
            if (configuration != null) {
                val rateObject = JSONObject(configuration)
                val crashesFeatureObject = rateObject.optJSONObject("crashes")

                // Only a present key overwrites the stored value; a missing crashes object or key
                // leaves the previous setting untouched, e.g. {"crashes":{}} changes nothing.
                if (crashesFeatureObject != null && crashesFeatureObject.has("bg_anr")) {
                    // optBoolean gives false for a value it cannot read as a boolean.
                    provider.isAvailable = crashesFeatureObject.optBoolean("bg_anr")
                }
            }
        }.onFailure {
            val errorMessage = "Something went wrong while parsing BG ANRs configurations from features response"
                .constructErrorMessage(it)
            InstabugCore.reportError(it, errorMessage)
            InstabugSDKLogger.e("IBG-CR", errorMessage, it)
        }
    }

    override fun migrateCurrentConfiguration() {
        // no-op
    }
}
