package com.instabug.terminations

import android.content.Context
import com.instabug.commons.utils.isProcessInForeground

/**
 * [TerminationSnapshot] implementation for devices with Android API level 30 and later.
 *
 * Keeps a timeline of the most recent foreground states of the process.
 */
data class PostAndroidRTerminationSnapshot(
    val foregroundTimeline: List<Boolean>,
    override val sessionCompositeId: String?
) : TerminationSnapshot {

    object Factory {

        private const val MAX_TIMELINE_SIZE = 10

        operator fun invoke(
            ctx: Context,
            oldSnapshot: PostAndroidRTerminationSnapshot?
        ): PostAndroidRTerminationSnapshot {
            return PostAndroidRTerminationSnapshot(
                foregroundTimeline = getUpdatedTimeline(
                    newState = ctx.isProcessInForeground(),
                    oldSnapshot = oldSnapshot
                ),
                sessionCompositeId = TerminationSnapshot.getCompositeSessionId(oldSnapshot)
            )
        }

        private fun getUpdatedTimeline(newState: Boolean, oldSnapshot: PostAndroidRTerminationSnapshot?): List<Boolean> {
            return if (oldSnapshot == null) {
                listOf(newState)
            } else {
                var mutableList = oldSnapshot.foregroundTimeline.toMutableList()
                mutableList.add(newState)

                // Drop the oldest state once the timeline exceeds its capacity
                if (mutableList.size > MAX_TIMELINE_SIZE) {
                    mutableList = mutableList.subList(1, mutableList.size)
                }

                mutableList.toList()
            }
        }

    }

}
