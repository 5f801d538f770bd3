/*
 * Reads a configuration JSON string and takes its "crashes" object. If that object has an "rsa"
 * key, its boolean is stored in the provider's isReproScreenshotsAvailable. All other repro
 * runtime calls go to the delegate. Parse errors are caught and reported, not thrown.
 */
package com.instabug.commons.configurations

import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.preferences.PrefSpecs
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler
import org.json.JSONObject

class CommonCrashesConfigurationsHandler(
    private val configurationsProvider: ConfigurationsProvider,
    private val reproRuntimeStateHandlerDelegate: ReproRuntimeConfigurationsHandler,
): CompositeConfigurationsHandler,
    ReproRuntimeConfigurationsHandler by reproRuntimeStateHandlerDelegate {

    override fun migrateCurrentConfiguration() {
        // no op
    }

    private fun extractAndUpdateRSA(crashesObj: JSONObject?) {
        // If the "rsa" key is missing, the stored value stays as it is. The PrefSpecs default
        // applies only when the key exists but is not a boolean.
        crashesObj?.takeIf { it.has("rsa") }?.let {
            val rsa = it.optBoolean(
                "rsa",
                PrefSpecs.reproAttachmentsAvailability.second
            )
            configurationsProvider.isReproScreenshotsAvailable = rsa
        }
    }

    override fun handleConfiguration(configuration: String?) {
        // Malformed JSON such as "{" is reported with the message and does not crash the caller. A
        // null configuration or a missing "crashes" object does nothing.
        runCatching {
            val crashesObject = configuration?.let {
                JSONObject(configuration).optJSONObject("crashes")
            }

            crashesObject?.also(::extractAndUpdateRSA)
        }.runOrReportError(message = "Error while parsing configurations")
    }
}
