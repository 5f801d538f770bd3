/*
 * Builds the repro settings for non-fatal crashes. The screenshots availability is shared with the
 * common configurations provider. Both repro flags also need crash reporting enabled and the
 * REPRO_STEPS feature available.
 */
package com.instabug.crash.configurations

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.library.core.InstabugCore
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.commons.configurations.IssueTypeReproConfigurationsHandler
import com.instabug.crash.di.CrashesServiceLocator

/** Repro capturing for non-fatal crashes. */
interface NonFatalsConfigurationProvider : ReproConfigurationsProvider

class NonFatalsConfigurationProviderImpl : NonFatalsConfigurationProvider {
    override val reproProxyAuthId: Int = 5
    /**
     * The SDK-side defaults are steps on and screenshots off.
     */
    override var isReproStepsEnabledSDK: Boolean = true
    override var isReproScreenShotsEnabledSDK: Boolean = false
    /**
     * Reading or writing this uses the common provider's value, so crashes and non-fatals see the
     * same availability.
     */
    override var isReproScreenshotsAvailable: Boolean
        get() = CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable
        set(value) { CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable = value }
    private val isEnabled get() = CrashReportingUtility.isCrashReportingEnabled() && InstabugCore.isFeatureAvailable("REPRO_STEPS")
    /**
     * Example: the SDK flag is true and screenshots are available, but crash reporting is off,
     * which gives false.
     */
    override val isReproScreenshotsEnabled: Boolean get() = isReproScreenShotsEnabledSDK && isReproScreenshotsAvailable && isEnabled
    override val isReproStepsEnabled: Boolean get() = isReproStepsEnabledSDK && isEnabled
}

/** Applies the app's repro mode for non-fatals (issue type 6). */
class NonFatalsReproConfigurationHandler :
    IssueTypeReproConfigurationsHandler(6, { CrashesServiceLocator.nonFatalsConfigurationsProvider })
