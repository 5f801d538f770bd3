/*
 * Static functions for Java callers that read whether crash reporting is enabled and whether repro
 * screenshots are available, from the crash and commons configuration providers.
 */
package com.instabug.crash.utils

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator

object CrashReportingUtility {
    @JvmStatic
    fun isCrashReportingEnabled(): Boolean = CrashesServiceLocator.crashConfigurationProvider.isCrashReportingEnabled

    @JvmStatic
    fun isReproScreenshotsAvailable(): Boolean = CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable
}
