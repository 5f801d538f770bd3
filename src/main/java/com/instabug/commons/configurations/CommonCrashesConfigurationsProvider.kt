/*
 * Supplies crash-related repro settings from three sources. SDK flags are held in memory,
 * screenshots availability is persisted through crashPref, and the REPRO_STEPS feature and crash
 * reporting state are checked live. The derived getters recompute on every read, so a change to
 * any input shows up at once.
 */
package com.instabug.commons.configurations

import com.instabug.commons.preferences.PrefSpecs
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore

class CommonCrashesConfigurationsProvider : ConfigurationsProvider {

    private val isCrashReportingEnabled: Boolean
        get() = CrashReportingUtility.isCrashReportingEnabled()

    private val isReproFeaturesAvailable: Boolean
        get() = InstabugCore.isFeatureAvailable("REPRO_STEPS")

    override var isReproStepsEnabledSDK: Boolean = true

    override var isReproScreenShotsEnabledSDK: Boolean = false

    override var isReproScreenshotsAvailable: Boolean by crashPref(PrefSpecs.reproAttachmentsAvailability)

    /**
     * Screenshots need all four conditions. Because isReproScreenShotsEnabledSDK starts false,
     * this stays false until a caller sets it true.
     */
    override val isReproScreenshotsEnabled: Boolean
        get() = isReproScreenShotsEnabledSDK && isReproScreenshotsAvailable
                && isReproFeaturesAvailable && isCrashReportingEnabled

    override val reproProxyAuthId: Int = 4

    override var userIdentificationEnabled: Boolean = true

    /**
     * Steps start enabled and do not depend on the persisted availability flag.
     */
    override val isReproStepsEnabled: Boolean
        get() = isReproStepsEnabledSDK && isReproFeaturesAvailable && isCrashReportingEnabled
}
