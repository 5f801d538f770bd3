/*
 * Locates the terminations folder under the SDK's internal directory and names its current and old
 * snapshot files. The folder is recomputed from the context on every read.
 */
package com.instabug.terminations.cache

import android.content.Context
import com.instabug.library.internal.storage.DiskUtils
import java.io.File

/** `<sdk dir>/terminations`: holds the last termination snapshot (and the previous one while it is replaced). */
internal class TerminationsCacheDir(private val ctxGetter: () -> Context) {
    val fileDirectory: File get() = File(DiskUtils.getInstabugInternalDirectory(ctxGetter()), "terminations")

    companion object {
        private const val SNAPSHOT_FILE = "trm-snapshot"
        private const val OLD_SNAPSHOT_FILE = "trm-snapshot-old"

        fun getTerminationSnapshotFile(dir: File): File = File(dir, SNAPSHOT_FILE)

        fun getOldTerminationSnapshotFile(dir: File): File? = File(dir, OLD_SNAPSHOT_FILE)

        fun markSnapshotFileAsOld(file: File) {
            // The renamed file stays in the same folder, and the boolean result of renameTo is
            // ignored.
            file.renameTo(File(file.parentFile, OLD_SNAPSHOT_FILE))
        }
    }
}
