/*
 * Creates a ReproScreenshotsCacheDirectory on the ordered executor. It uses the repro-screenshots
 * context and directory getters, with AppLaunchIDProvider as its token source.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.AppLaunchIDProvider
import com.instabug.library.visualusersteps.ReproScreenshotsCacheDirectory

internal object ReproScreenshotsCacheDirProvider : () -> ReproScreenshotsCacheDirectory {
    override fun invoke(): ReproScreenshotsCacheDirectory {
        return ReproScreenshotsCacheDirectory(
            executor = CoreServiceLocator.getOrderedExecutor(),
            contextProvider = ReproScreenshotsContextGetter,
            contentSupplier = ReproScreenshotsDirectoryGetter,
            tokenProvider = AppLaunchIDProvider,
        )
    }
}
