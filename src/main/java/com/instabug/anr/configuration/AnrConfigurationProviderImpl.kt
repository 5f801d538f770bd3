/*
 * Computes ANR configuration from flags stored in crash preferences plus an in-memory local
 * switch. ANR counts as enabled only when crash reporting, the local switch and availability are
 * all on, and v2 additionally needs its own availability flag. Repro screenshot and step settings
 * also require the REPRO_STEPS feature and ANR being enabled, so turning ANR off disables its
 * repro capture.
 */
package com.instabug.anr.configuration

import com.instabug.commons.preferences.crashPref
import com.instabug.crash.Constants.Preferences
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

class AnrConfigurationProviderImpl : AnrConfigurationProvider {

    /**
     * Renaming the JVM setter keeps the generated setAnrAvailable(boolean) from clashing with the
     * overridden setAnrAvailable method below. The same applies to the v2 setter.
     */
    @set:JvmName("anrAvailablePref")
    private var anrAvailable by crashPref(Preferences.ANR_AVAILABILITY)
    @set:JvmName("anrV2AvailablePref")
    private var anrV2Available by crashPref(Preferences.ANR_V2_AVAILABLE)

    // Values expected by the repro configurations protocol
    override var isReproScreenShotsEnabledSDK: Boolean = true
    override var isReproStepsEnabledSDK: Boolean = true

    /**
     * Not persisted, so it resets to true on every new instance.
     */
    private var anrLocallyEnabled = true
    private var lastEarlyAnrMigrationMills by crashPref(Preferences.LAST_EARLY_ANR_MIGRATION_MILLS)

    private fun isReproFeaturesAvailable(): Boolean =
        InstabugCore.isFeatureAvailable("REPRO_STEPS")

    fun getAnrLocallyEnabled(): Boolean = anrLocallyEnabled

    fun isAnrAvailable(): Boolean = anrAvailable

    fun isAnrV2Available(): Boolean = anrV2Available

    // Availability is the common crash (rsa) flag, read and written through CrashReportingUtility's source.
    override var isReproScreenshotsAvailable: Boolean
        get() = CrashReportingUtility.isReproScreenshotsAvailable()
        set(value) { CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable = value }

    /**
     * All four must hold. For example, if ANR is locally disabled, this is false even when the SDK
     * switch, the availability flag and the feature are all on.
     */
    override val isReproScreenshotsEnabled: Boolean
        get() = isReproScreenShotsEnabledSDK &&
            isReproScreenshotsAvailable &&
            isReproFeaturesAvailable() &&
            isAnrEnabled

    override val isReproStepsEnabled: Boolean
        get() = isReproStepsEnabledSDK && isReproFeaturesAvailable() && isAnrEnabled

    /**
     * The infix and does not short-circuit, so all three operands are evaluated on each read.
     */
    override val isAnrEnabled: Boolean
        get() = CrashReportingUtility.isCrashReportingEnabled() and
            anrLocallyEnabled and
            anrAvailable

    /**
     * False whenever ANR as a whole is disabled, even if v2 is marked available.
     */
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

    override val reproProxyAuthId: Int = 6

    override fun getLastEarlyAnrMigrationMillis(): Long = lastEarlyAnrMigrationMills

}
