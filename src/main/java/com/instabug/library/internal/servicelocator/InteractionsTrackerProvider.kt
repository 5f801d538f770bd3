/*
 * Creates an InteractionsTracker that is given the UiNodesTransformerProvider function rather than
 * a transformer instance.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.interactionstracking.InteractionsTracker

internal object InteractionsTrackerProvider : () -> InteractionsTracker {

    override fun invoke(): InteractionsTracker {
        return InteractionsTracker(
            transformerGetter = UiNodesTransformerProvider
        )
    }
}
