/*
 * Builds a new IBGComposeLifeCycleMonitor on each call. It is wired to the screens root and the
 * repro steps proxy, both fetched from CoreServiceLocator at that moment.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.tracking.IBGComposeLifeCycleMonitor

internal object ComposeLifeCycleMonitorProvider : () -> IBGComposeLifeCycleMonitor {

    override fun invoke(): IBGComposeLifeCycleMonitor {
        return IBGComposeLifeCycleMonitor(
            screensRoot = CoreServiceLocator.getScreensRoot(),
            reproStepsCapturingProxy = CoreServiceLocator.getReproStepsProxy()
        )
    }
}
