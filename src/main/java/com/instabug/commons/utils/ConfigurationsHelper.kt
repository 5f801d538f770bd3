/*
 * Maps an issue type code to the repro configuration provider held by the matching locator, and
 * reduces a provider to a numeric repro mode.
 */
package com.instabug.commons.utils

import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.terminations.di.ServiceLocator

// Issue type codes: 6 non-fatal, 8 fatal, 16 ANR, 32 fatal hang, 64 termination
fun getReproConfigurationProviderForCrashType(issueType: Int): ReproConfigurationsProvider? {
    // A code outside the five listed returns null, which getReproMode then turns into mode 0.
    return when (issueType) {
        32 -> FatalHangsServiceLocator.reproConfigurationsProvider
        16 -> AnrServiceLocator.anrConfigurationProvider
        64 -> ServiceLocator.getTerminationsConfigurationProvider()
        6 -> CrashesServiceLocator.nonFatalsConfigurationsProvider
        8 -> CommonsLocator.getConfigurationsProvider()
        else -> null
    }
}

// Repro modes: 3 = steps with screenshots, 1 = steps only, 0 = disabled
fun ReproConfigurationsProvider?.getReproMode() = when {
    this == null -> 0
    // Screenshots are checked first, so a provider with both flags on yields 3, not 1.
    this.isReproScreenshotsEnabled -> 3
    this.isReproStepsEnabled -> 1
    else -> 0
}
