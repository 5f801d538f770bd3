/*
 * Creates a VisualUserStepsDelegate from the locator's visual user steps provider and the ordered
 * executor, looked up anew on each invocation.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.visualusersteps.VisualUserStepsDelegate

internal object VisualUserStepsProvider : () -> VisualUserStepsDelegate {

    override fun invoke(): VisualUserStepsDelegate {
        return VisualUserStepsDelegate(
            provider = CoreServiceLocator.getVisualUserStepsProvider(),
            executor = CoreServiceLocator.getOrderedExecutor()
        )

    }
}
