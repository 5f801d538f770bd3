/*
 * Applies the ANR flags of a fetched feature config to the ANR configuration provider, and hands
 * repro runtime settings to a shared handler.
 */
package com.instabug.anr.configuration

import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.configurations.IssueTypeReproConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler
import org.json.JSONObject

/** Reads `{"crashes": {"anr": bool, "anr_v2": bool}}`; the app's repro mode for ANRs is issue type 16. */
class AnrConfigurationHandlerImpl : ConfigurationsHandler,
    ReproRuntimeConfigurationsHandler by IssueTypeReproConfigurationsHandler(16, { AnrServiceLocator.anrConfigurationProvider }) {
    private val provider get() = AnrServiceLocator.anrConfigurationProvider

    override fun handleConfiguration(configuration: String?) {
        runOrReportError("Error while parsing ANR configurations") {
            // A null config or one without a crashes object ends with no change; malformed JSON
            // throws and is reported by runOrReportError.
            val crashes = JSONObject(configuration ?: return@runOrReportError).optJSONObject("crashes") ?: return@runOrReportError
            // An absent key leaves the earlier value; a non-boolean anr throws, so anr_v2 is not
            // applied in that call either.
            if (crashes.has("anr")) provider.setAnrAvailable(crashes.getBoolean("anr"))
            if (crashes.has("anr_v2")) provider.setAnrV2Available(crashes.getBoolean("anr_v2"))
        }
    }

    // There is nothing stored to migrate.
    override fun migrateCurrentConfiguration() = Unit
}
