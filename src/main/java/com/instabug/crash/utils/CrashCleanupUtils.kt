/*
 * Deletes per-ANR folders under the internal attachment directory's "anrs" folder whose names
 * match no cached ANR report id; without an application context it does nothing.
 */
package com.instabug.crash.utils

import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.library.Instabug
import com.instabug.library.internal.storage.AttachmentManager
import java.io.File

object CrashCleanupUtils {
    /** Deletes the ANR directories whose ANR is no longer cached. */
    @JvmStatic
    fun cleanStaleANRStateFiles() {
        val ctx = Instabug.getApplicationContext() ?: return
        val cached = AnrReportsDbHelper.retrieveAll().map { it.id }.toSet()
        // A missing "anrs" folder makes listFiles return null, so nothing is deleted.
        File(AttachmentManager.getAttachmentInternalDirectory(ctx), "anrs").listFiles()
            ?.filter { it.name !in cached }?.forEach { it.deleteRecursively() }
    }
}
