/*
 * Creates a ReproStepsCapturer that reports to the locator's repro steps proxy. Its ordered
 * executor is read from PoolProvider directly.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproStepsCapturer

internal object ReproStepsCapturingProvider : () -> ReproStepsCapturer {

    override fun invoke(): ReproStepsCapturer {
        return ReproStepsCapturer(
            executor = PoolProvider.getInstance().orderedExecutor,
            activityListReporter = CoreServiceLocator.getReproStepsProxy()
        )
    }
}
