/*
 * capture runs on the captor's scheduler every capturingPeriod of 5, in the unit the base captor
 * uses. It returns quietly when there is no application context or no current session directory.
 * getStateSnapshot reads back the last finished write.
 */
package com.instabug.commons.snapshot

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.Instabug
import com.instabug.library.model.State
import com.instabug.library.util.threading.PoolProvider
import java.io.File
import java.util.concurrent.ScheduledExecutorService

/** Writes the app's state into the current session's directory periodically, for incidents found on a later start. */
class StateSnapshotCaptor(scheduler: ScheduledExecutorService) : AbstractCaptor(scheduler) {
    override val id: Int = 1
    override val capturingPeriod: Long = 5

    override fun capture() {
        val ctx = Instabug.getApplicationContext() ?: return
        val dir = CommonsLocator.getCrashesCacheDir().currentSessionDirectory ?: return
        // Writing to a temporary file and then renaming it means the snapshot file is replaced
        // only by a complete write. A failed rename leaves the earlier snapshot in place.
        val tmp = File(dir, "$SNAPSHOT_FILE.tmp")
        writeSerializable(tmp, State.getState(ctx))
        tmp.renameTo(File(dir, SNAPSHOT_FILE))
    }

    override fun onStart() = Unit
    override fun onShutdown() = Unit

    object Factory {
        /**
         * Defaults to the shared pool's scheduled executor, so the usual call needs no argument.
         */
        operator fun invoke(scheduler: ScheduledExecutorService = PoolProvider.getInstance().scheduledExecutor): Captor =
            StateSnapshotCaptor(scheduler)
    }

    companion object {
        private const val SNAPSHOT_FILE = "state_snapshot"

        /** The last state written for the session, or null. */
        @JvmStatic
        fun getStateSnapshot(sessionDir: File): State? =
            File(sessionDir, SNAPSHOT_FILE).takeIf { it.exists() }?.let { runCatching { readSerializableAsAny(it) as? State }.getOrNull() }
    }
}
