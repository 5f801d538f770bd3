/*
 * Hands out the diagnostics config provider and reporter, each created lazily once. It also builds
 * a config handler that writes the fetched configuration into that same provider.
 */
package com.instabug.commons.diagnostics.di

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.diagnostics.configurations.DefaultDiagnosticsConfigProvider
import com.instabug.commons.diagnostics.configurations.DiagnosticsConfigProvider
import com.instabug.commons.diagnostics.reporter.DefaultDiagnosticsReporter
import com.instabug.commons.diagnostics.reporter.DiagnosticsReporter
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

object DiagnosticsLocator {
    private val configProvider by lazy { DefaultDiagnosticsConfigProvider() }
    private val reporter by lazy { DefaultDiagnosticsReporter() }

    @JvmStatic
    fun getConfigProvider(): DiagnosticsConfigProvider = configProvider

    @JvmStatic
    fun getReporter(): DiagnosticsReporter = reporter

    /** Reads `{"crashes": {"diagnostics": bool}}` from the fetched config. */
    @JvmStatic
    fun getConfigHandler(): ConfigurationsHandler = object : ConfigurationsHandler {
        override fun handleConfiguration(configuration: String?) {
            runOrReportError("Error while parsing diagnostics configurations") {
                // A null configuration returns early. A missing crashes object or diagnostics key
                // leaves the flag as it was, while malformed JSON or a non-boolean value throws
                // and is reported as a non-fatal.
                JSONObject(configuration ?: return@runOrReportError).optJSONObject("crashes")?.takeIf { it.has("diagnostics") }
                    ?.let { configProvider.isDiagnosticsAvailable = it.getBoolean("diagnostics") }
            }
        }

        // Migration is a no-op for this handler.
        override fun migrateCurrentConfiguration() = Unit
    }
}
