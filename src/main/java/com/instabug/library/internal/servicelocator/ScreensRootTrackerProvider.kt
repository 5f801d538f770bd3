/*
 * Creates a ScreensRootTracker bound to the screens root fetched from CoreServiceLocator at call
 * time.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.tracking.ScreensRootTracker

internal object ScreensRootTrackerProvider : () -> ScreensRootTracker {

    override fun invoke(): ScreensRootTracker {
        return ScreensRootTracker(screensRoot = CoreServiceLocator.getScreensRoot())
    }
}
