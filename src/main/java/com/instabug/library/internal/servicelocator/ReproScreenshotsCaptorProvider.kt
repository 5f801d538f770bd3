/*
 * Builds a ReproScreenshotsCaptor from the locator's screenshot captor, the repro screenshots
 * cache directory and the ordered executor. All of these are fetched on each call.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.visualusersteps.ReproScreenshotsCaptor

internal object ReproScreenshotsCaptorProvider : () -> ReproScreenshotsCaptor  {

    override fun invoke(): ReproScreenshotsCaptor {
        return ReproScreenshotsCaptor(
            screenshotCaptorProvider = CoreServiceLocator.getScreenshotCaptor(),
            cacheDirectoryProvider = CoreServiceLocator.getReproScreenshotsCacheDir(),
            executor = CoreServiceLocator.getOrderedExecutor()
        )
    }
}
