/*
 * Holds and updates the fatal-hang feature flags. The provider keeps availability in crash
 * preferences, defaulting to true. It derives "enabled" from availability and crash reporting, and
 * derives the repro step and screenshot flags from that, the REPRO_STEPS feature and the SDK-side
 * switches. The handler parses the configuration JSON and writes availability into the provider it
 * gets from the service locator. Repro runtime settings are delegated to an issue-type handler.
 */
package com.instabug.fatalhangs.configuration

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.configurations.IssueTypeReproConfigurationsHandler
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.library.core.InstabugCore
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler
import org.json.JSONObject

interface FatalHangsConfigurationProvider : ReproConfigurationsProvider {
    var isFatalHangsAvailable: Boolean
    val isFatalHangsEnabled: Boolean
}

class FatalHangsConfigurationProviderImpl : FatalHangsConfigurationProvider {
    override var isFatalHangsAvailable by crashPref("fatal_hangs_availability" to true)
    /**
     * Both must hold: the stored availability flag, and crash reporting as a whole.
     */
    override val isFatalHangsEnabled get() = isFatalHangsAvailable && CrashReportingUtility.isCrashReportingEnabled()
    override val reproProxyAuthId = 7
    override var isReproStepsEnabledSDK = true
    override var isReproScreenShotsEnabledSDK = false
    /**
     * Reads and writes go to the commons configuration provider, so this class keeps no copy of
     * the value.
     */
    override var isReproScreenshotsAvailable: Boolean
        get() = CrashReportingUtility.isReproScreenshotsAvailable()
        set(value) { com.instabug.commons.di.CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable = value }
    private val isReproAvailable get() = isFatalHangsEnabled && InstabugCore.isFeatureAvailable("REPRO_STEPS")
    /**
     * All three must hold: the SDK switch (false by default), screenshot availability, and repro
     * availability. With the switch off, the result is false whatever the server sends.
     */
    override val isReproScreenshotsEnabled get() = isReproScreenShotsEnabledSDK && isReproScreenshotsAvailable && isReproAvailable
    override val isReproStepsEnabled get() = isReproStepsEnabledSDK && isReproAvailable
}

/** Reads `{"crashes": {"fatal_hangs": bool}}`; the app's repro mode for fatal hangs is issue type 32. */
class FatalHangsConfigurationHandlerImpl : ConfigurationsHandler,
    ReproRuntimeConfigurationsHandler by IssueTypeReproConfigurationsHandler(32, { FatalHangsServiceLocator.fatalHangsConfigurationProvider }) {
    override fun handleConfiguration(configuration: String?) {
        runOrReportError("Error while parsing fatal hangs configurations") {
            // A null configuration, a missing "crashes" object or a missing "fatal_hangs" key
            // leaves the flag unchanged. Malformed JSON or a value that getBoolean cannot read
            // throws inside runOrReportError, which reports it.
            JSONObject(configuration ?: return@runOrReportError).optJSONObject("crashes")?.takeIf { it.has("fatal_hangs") }
                ?.let { FatalHangsServiceLocator.fatalHangsConfigurationProvider.isFatalHangsAvailable = it.getBoolean("fatal_hangs") }
        }
    }

    override fun migrateCurrentConfiguration() = Unit
}
