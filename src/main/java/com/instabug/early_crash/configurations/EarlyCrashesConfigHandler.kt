package com.instabug.early_crash.configurations

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

/**
 * Handles Early Crashes remote configuration responses.
 *
 * Parses the `an_crash_early_capture` key from the config string and
 * updates the provider's [IEarlyCrashesConfigProvider.isEarlyCrashesAvailable].
 */
internal class EarlyCrashesConfigHandler(
    private val configProvider: IEarlyCrashesConfigProvider
) : ConfigurationsHandler {

    override fun migrateCurrentConfiguration() {
        // No migration needed
    }

    override fun handleConfiguration(configuration: String?) {
        runOrReportError("Error while parsing early crashes config") {
            configuration?.let {
                val config = JSONObject(it)
                val isAvailable = config.optBoolean(
                    EarlyCrashesConfigPersistence.KEY_EARLY_CRASH_CAPTURE_AVAILABLE,
                    false
                )
                configProvider.setEarlyCrashesAvailable(isAvailable)
                isAvailable
            }
        }
    }
}
