/*
 * Supplies caps on captured threads and stack frames, each a fixed base value passed through the
 * injected constraint applier before it is returned.
 */
package com.instabug.commons.threading

import com.instabug.library.util.LimitConstraintApplier

internal class ThreadingLimitsProviderImpl(
    private val limitConstraintApplier: LimitConstraintApplier
) : ThreadingLimitsProvider {
    override fun provideErrorThreadFramesLimit(): Int {
        // Twice the base that provideFramesLimit uses.
        return limitConstraintApplier.applyConstraints(200)
    }

    override fun provideFramesLimit(): Int {
        return limitConstraintApplier.applyConstraints(100)
    }

    override fun provideThreadsLimit(): Int {
        return limitConstraintApplier.applyConstraints(200)
    }
}
