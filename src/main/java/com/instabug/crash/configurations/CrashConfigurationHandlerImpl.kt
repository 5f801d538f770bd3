/*
 * Stores the crashes section of a fetched configuration in the crash configuration provider. The
 * list of ignored non-fatals is parsed from the full configuration string.
 */
package com.instabug.crash.configurations

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.configurations.utilities.handleIgnoreNonFatalJsonResponse
import com.instabug.crash.di.CrashesServiceLocator
import org.json.JSONObject

/**
 * Reads the `crashes` section of the fetched config:
 * `{"crashes": {"enabled": true, "metadata_callback": true, "metadata_immediate_sync": true, "ignored_non_fatals": [...]}}`.
 */
class CrashConfigurationHandlerImpl : ConfigurationsHandler {
    private val provider get() = CrashesServiceLocator.crashConfigurationProvider

    override fun handleConfiguration(configuration: String?) {
        runOrReportError("Error while parsing crash configurations") {
            // A null configuration, or one without a crashes object, leaves every stored value as
            // it was.
            val crashes = configuration?.let { JSONObject(it).optJSONObject("crashes") } ?: return@runOrReportError
            // Each missing key counts as true; e.g. {"crashes": {}} turns all three flags on.
            provider.isCrashReportingAvailable = crashes.optBoolean("enabled", true)
            provider.isCrashMetaDataCallbackEnabled = crashes.optBoolean("metadata_callback", true)
            provider.isMetadataImmediateSyncAvailable = crashes.optBoolean("metadata_immediate_sync", true)
            provider.ignoreNonFatalList = handleIgnoreNonFatalJsonResponse(configuration)
        }
    }

    /**
     * There is nothing to migrate here.
     */
    override fun migrateCurrentConfiguration() = Unit
}
