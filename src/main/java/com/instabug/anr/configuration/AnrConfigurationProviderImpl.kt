package com.instabug.anr.configuration

import com.instabug.commons.preferences.crashPref
import com.instabug.crash.Constants.Preferences
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

class AnrConfigurationProviderImpl : AnrConfigurationProvider {

    private var anrAvailable by crashPref(Preferences.ANR_AVAILABILITY)
    private var anrV2Available by crashPref(Preferences.ANR_V2_AVAILABLE)

    // Values expected by the repro configurations protocol
    private var isReproScreenShotsEnabledSDK: Boolean = true
    private var isReproStepsEnabledSDK: Boolean = true
    private var isReproScreenshotsAvailable: Boolean = true

    private var anrLocallyEnabled = true
    private var lastEarlyAnrMigrationMills by crashPref(Preferences.LAST_EARLY_ANR_MIGRATION_MILLS)

    private fun isReproFeaturesAvailable(): Boolean =
        InstabugCore.isFeatureAvailable("REPRO_STEPS")

    fun getAnrLocallyEnabled(): Boolean = anrLocallyEnabled

    fun isAnrAvailable(): Boolean = anrAvailable

    fun isAnrV2Available(): Boolean = anrV2Available

    override fun isReproScreenShotsEnabledSDK(): Boolean = isReproScreenShotsEnabledSDK

    override fun isReproScreenshotsAvailable(): Boolean =
        CrashReportingUtility.isReproScreenshotsAvailable()

    override fun isReproScreenshotsEnabled(): Boolean {
        return isReproScreenShotsEnabledSDK() &&
            isReproScreenshotsAvailable() &&
            isReproFeaturesAvailable() &&
            isAnrEnabled
    }

    override fun isReproStepsEnabled(): Boolean =
        isReproStepsEnabledSDK() && isReproFeaturesAvailable() && isAnrEnabled

    override fun isReproStepsEnabledSDK(): Boolean = isReproStepsEnabledSDK

    override val isAnrEnabled: Boolean
        get() = CrashReportingUtility.isCrashReportingEnabled() and
            anrLocallyEnabled and
            anrAvailable

    override fun isAnrV2Enabled(): Boolean = anrV2Available && isAnrEnabled

    override fun setAnrAvailable(available: Boolean) {
        anrAvailable = available
    }

    override fun setAnrV2Available(available: Boolean) {
        anrV2Available = available
    }

    override fun setAnrLocallyEnabled(state: Boolean) {
        anrLocallyEnabled = state
    }

    override fun setLastEarlyAnrMigrationMillis(millis: Long) {
        lastEarlyAnrMigrationMills = millis
    }

    override fun getReproProxyAuthId(): Int = 6

    override fun getLastEarlyAnrMigrationMillis(): Long = lastEarlyAnrMigrationMills

    override fun setReproScreenshotsAvailable(reproScreenshotsAvailable: Boolean) {
        isReproScreenshotsAvailable =
            reproScreenshotsAvailable
    }

    override fun setReproStepsEnabledSDK(isReproStepsEnabled: Boolean) {
        isReproStepsEnabledSDK = isReproStepsEnabled
    }

    override fun setReproScreenShotsEnabledSDK(reproScreenShotsEnabled: Boolean) {
        isReproScreenShotsEnabledSDK = reproScreenShotsEnabled
    }
}
