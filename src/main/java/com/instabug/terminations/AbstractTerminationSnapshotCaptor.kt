/*
 * Captures a termination snapshot on each scheduled run. The current snapshot file is renamed to
 * the old name and read back. A subclass builds the new snapshot from it in getSnapshot, the
 * result is written under the current name, and the old file is then deleted. capture only guards
 * against interruption and hands getSnapshot to internalCapture as the builder. Factory builds
 * CaptorConfigurations from ServiceLocator defaults. It returns
 * PostAndroidRTerminationSnapshotCaptor when isAtLeastRunningR() is true, and otherwise
 * PreAndroidRTerminationSnapshotCaptor with the detectors listeners registry.
 */
package com.instabug.terminations

import android.content.Context
import com.instabug.commons.snapshot.AbstractCaptor
import com.instabug.commons.snapshot.Captor
import com.instabug.commons.snapshot.CaptorConfigurations
import com.instabug.commons.snapshot.readSerializableAsAny
import com.instabug.commons.snapshot.writeSerializable
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.terminations.cache.TerminationsCacheDir
import com.instabug.terminations.di.ServiceLocator
import java.io.File
import java.util.concurrent.ScheduledExecutorService

internal abstract class AbstractTerminationSnapshotCaptor<T : TerminationSnapshot>(
    private val configurations: CaptorConfigurations
) : AbstractCaptor(
    configurations.scheduler
) {

    final override fun capture() {
        // An interrupted thread returns before any file is renamed, read, written or deleted.
        if (Thread.currentThread().isInterrupted) return

        internalCapture { ctx, oldSnapshot ->
            getSnapshot(ctx, oldSnapshot)
        }
    }

    /**
     * Steps:
     * 1. Get the [TerminationSnapshot] file from [TerminationsCacheDir.getTerminationSnapshotFile]
     * if exists mark it as old via [TerminationsCacheDir.markSnapshotFileAsOld].
     *
     * 2. Get the Old file from [TerminationsCacheDir.getOldTerminationSnapshotFile]
     *      if exists -> deserialize it
     *      if not exists -> null
     *
     * 3. Create NewSnapshot from `getSnapshot(Old)`
     *
     * 4. Save the `NewSnapshot` via [writeSerializable] to the [TerminationsCacheDir.getTerminationSnapshotFile]
     *
     * 5. Delete the Old file from [TerminationsCacheDir.getOldTerminationSnapshotFile] if exists
     *
     * @param snapshotGetter A lambda function that will be called to get the new [TerminationSnapshot]
     * */
    protected fun internalCapture(snapshotGetter: (ctx: Context, oldSnapshot: Any?) -> T) {
        // With no saving directory nothing is rotated, written or deleted.
        val savingDir = configurations.savingDirectory ?: return

        val currentSnapshotFile = TerminationsCacheDir.getTerminationSnapshotFile(savingDir)
            .takeIf { it.exists() }

        // Renaming first keeps the previous snapshot readable under the old name while the new one
        // takes the current name.
        currentSnapshotFile?.let {
            TerminationsCacheDir.markSnapshotFileAsOld(it)
        }

        // With no context no new snapshot is written, but the old file is still deleted below.
        configurations.ctx?.let { ctx ->
            savingDir
                .takeIf { it.exists() }
                ?: savingDir.mkdirs()

            val oldSnapshotFile = TerminationsCacheDir
                .getOldTerminationSnapshotFile(savingDir)
                .takeIf {
                    // The old-file getter's result is null-checked, so both a null file and a
                    // missing file give a null old snapshot.
                    it?.exists() == true
                }

            // The old snapshot is passed untyped, so getSnapshot must check its type itself.
            val oldSnapshot = oldSnapshotFile?.let { readSerializableAsAny(it) }
            writeSerializable(
                TerminationsCacheDir.getTerminationSnapshotFile(savingDir),
                snapshotGetter(ctx, oldSnapshot)
            )
        }

        // This deletion runs whether or not a new snapshot was written.
        TerminationsCacheDir.getOldTerminationSnapshotFile(savingDir)
            .takeIf { it?.exists() == true }
            ?.delete()
    }

    abstract fun getSnapshot(ctx: Context, oldSnapshot: Any?): T

    final override val capturingPeriod: Long = 2

    final override val id: Int = 2


    object Factory {
        operator fun invoke(
            ctxGetter: () -> Context = ServiceLocator::appCtx,
            savingDirectoryGetter: () -> File = ServiceLocator.getTerminationsCacheDir()::fileDirectory,
            scheduler: ScheduledExecutorService = ServiceLocator.getCoreScheduler()
        ): Captor {
            val configurations = CaptorConfigurations(
                ctxGetter,
                savingDirectoryGetter,
                scheduler
            )

            return when {
                isAtLeastRunningR() -> PostAndroidRTerminationSnapshotCaptor(configurations)
                else -> PreAndroidRTerminationSnapshotCaptor(
                    configurations,
                    ServiceLocator.getDetectorsListenersRegistry()
                )
            }
        }
    }
}
