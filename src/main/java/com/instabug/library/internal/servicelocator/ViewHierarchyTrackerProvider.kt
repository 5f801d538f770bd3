/*
 * Returns a new ViewHierarchyTracker on every invocation.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.tracking.ViewHierarchyTracker

internal object ViewHierarchyTrackerProvider : () -> ViewHierarchyTracker {

    override fun invoke(): ViewHierarchyTracker {
        return ViewHierarchyTracker()
    }
}
