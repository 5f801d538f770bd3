/*
 * Creates a CompositeReproCapturingProxy over two proxies fetched from CoreServiceLocator. The
 * repro steps proxy is listed before the screenshots proxy, in the order given to the composite.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.visualusersteps.CompositeReproCapturingProxy

internal object CompositeReproProxyProvider : () -> CompositeReproCapturingProxy {
    override fun invoke(): CompositeReproCapturingProxy {
        return CompositeReproCapturingProxy(
            proxies = listOf(
                CoreServiceLocator.getReproStepsProxy(),
                CoreServiceLocator.getReproScreenshotsProxy(),
            )
        )
    }
}
