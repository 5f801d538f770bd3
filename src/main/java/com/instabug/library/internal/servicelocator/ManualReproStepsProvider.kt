/*
 * Builds a ManualReproStepsCapturer from the locator's repro steps proxy and manual steps
 * configuration provider, along with a throttle.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.util.CoolDownThrottle
import com.instabug.library.visualusersteps.manual.ManualReproStepsCapturer

internal object ManualReproStepsProvider : () -> ManualReproStepsCapturer {

    override fun invoke(): ManualReproStepsCapturer {
        return ManualReproStepsCapturer(
            capturingProxy = CoreServiceLocator.getReproStepsProxy(),
            manualStepsConfigProvider = CoreServiceLocator.getManualUserStepsConfigurationProvider(),
            coolDownThrottle = CoolDownThrottle(1000)
        )
    }

}
