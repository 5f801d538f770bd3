/*
 * Builds an ExperimentGroup on each call that holds exactly one experiment, the locator's signing
 * SDK experiment.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.internal.sdkexperiments.ExperimentGroup

internal object SigningSdkExperimentsProvider : () -> ExperimentGroup {

    override fun invoke(): ExperimentGroup {
        return ExperimentGroup(
            experiments = listOf(
                CoreServiceLocator.getSigningSDKExperiment(),
            )
        )
    }
}
