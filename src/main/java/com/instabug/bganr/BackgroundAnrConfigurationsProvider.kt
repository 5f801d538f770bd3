/*
 * Combines the persisted background ANR availability flag with SDK, crash reporting and ANR
 * settings to say whether background ANR handling is enabled. isAvailable is stored in crash
 * preferences with a default of true. isEnabled needs all four checks to pass, and the ANR v2
 * status is passed through from the ANR provider.
 */
package com.instabug.bganr

import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.commons.preferences.crashPref
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.library.Instabug

internal class BackgroundAnrConfigurationsProvider(
    private val crashesConfigurationsProvider: CrashConfigurationProvider,
    private val anrConfigurationsProvider: AnrConfigurationProvider
) : IBackgroundAnrConfigurationsProvider {

    override var isAvailable by crashPref(PREF_BG_ANR_AVAILABILITY)

    override val isAnrV2Enabled: Boolean get() {
        return anrConfigurationsProvider.isAnrV2Enabled()
    }

    /**
     * Short-circuits left to right, so later checks are skipped once one is false.
     */
    override val isEnabled: Boolean get() {
        return Instabug.isEnabled()
                && crashesConfigurationsProvider.isCrashReportingEnabled
                && anrConfigurationsProvider.isAnrEnabled
                && isAvailable
    }
}
