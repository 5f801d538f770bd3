/*
 * Holds the terminations settings and applies server configuration to them. The provider keeps
 * availability (default true) and the threshold (default 10 000 ms) in crash preferences. The
 * feature counts as enabled only when it is available and crash reporting is on, and repro steps
 * and screenshots also need the REPRO_STEPS feature. The handler copies the two keys from the
 * crashes object into that provider and leaves a setting unchanged when its key is missing.
 */
package com.instabug.terminations.configuration

import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.configurations.IssueTypeReproConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler
import com.instabug.terminations.di.ServiceLocator
import org.json.JSONObject

interface TerminationsConfigurationProvider : ReproConfigurationsProvider {
    var isAvailable: Boolean
    val isEnabled: Boolean

    /** The longest time (ms) from an app's termination to its next foreground for it to count. */
    fun getThreshold(): Long
    fun setThreshold(millis: Long)
}

internal class TerminationsConfigurationProviderImpl : TerminationsConfigurationProvider {
    override var isAvailable by crashPref("terminations_availability" to true)
    private var thresholdMillis by crashPref("terminations_threshold" to 10_000L)
    override val isEnabled get() = isAvailable && CrashReportingUtility.isCrashReportingEnabled()
    override fun getThreshold(): Long = thresholdMillis
    override fun setThreshold(millis: Long) { thresholdMillis = millis }
    override val reproProxyAuthId = 8
    override var isReproStepsEnabledSDK = true
    override var isReproScreenShotsEnabledSDK = false
    override var isReproScreenshotsAvailable: Boolean
        get() = CrashReportingUtility.isReproScreenshotsAvailable()
        set(value) { CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable = value }
    private val isReproAvailable get() = isEnabled && InstabugCore.isFeatureAvailable("REPRO_STEPS")
    /**
     * Screenshots need the SDK flag (false by default), availability as reported by crash
     * reporting, and repro being available.
     */
    override val isReproScreenshotsEnabled get() = isReproScreenShotsEnabledSDK && isReproScreenshotsAvailable && isReproAvailable
    override val isReproStepsEnabled get() = isReproStepsEnabledSDK && isReproAvailable
}

/** Reads `{"crashes": {"app_terminations": bool, "app_terminations_threshold": ms}}`; terminations are repro issue type 64. */
internal class TerminationsConfigurationHandler : ConfigurationsHandler,
    ReproRuntimeConfigurationsHandler by IssueTypeReproConfigurationsHandler(64, ServiceLocator::getTerminationsConfigurationProvider) {
    override fun handleConfiguration(configuration: String?) {
        runOrReportError("Error while parsing terminations configurations") {
            // A null configuration, or one without a crashes object, returns with no changes.
            // Malformed JSON or a wrongly typed value is reported instead of thrown, and if only
            // the threshold fails, availability may already be updated.
            val crashes = JSONObject(configuration ?: return@runOrReportError).optJSONObject("crashes") ?: return@runOrReportError
            val provider = ServiceLocator.getTerminationsConfigurationProvider()
            if (crashes.has("app_terminations")) provider.isAvailable = crashes.getBoolean("app_terminations")
            if (crashes.has("app_terminations_threshold")) provider.setThreshold(crashes.getLong("app_terminations_threshold"))
        }
    }

    override fun migrateCurrentConfiguration() = Unit
}
