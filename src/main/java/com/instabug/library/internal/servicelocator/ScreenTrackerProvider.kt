/*
 * Returns a new ScreenTracker on every invocation.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.tracking.ScreenTracker

internal object ScreenTrackerProvider: () -> ScreenTracker {

    override fun invoke(): ScreenTracker {
        return ScreenTracker()
    }
}
