/*
 * Deletes attachment files left over from unsent bug reports: two video directories are removed
 * whole, and loose files in the top level of the internal directory are removed by name prefix.
 * Everything runs from cleanupUnsentBugsFiles, which does nothing for a null context. The four
 * steps are independent of each other, and delete results are not checked, so a file that fails to
 * delete is simply left in place.
 */
package com.instabug.bug.utils

import android.content.Context
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.util.FileUtils
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * The Util class for CleanUp.
 *
 */
public object CleanUpUtils {
    @JvmStatic
    public fun cleanupUnsentBugsFiles(context: Context?) {
        if (context == null) return

        // clean up auto recording videos directory
        cleanupAutoRecordingDirectory(context)

        // clean up videos directory
        cleanupVideosDirectory(context)

        // clean up initial screenshots
        cleanupInitialScreenshots(context)

        // clean up view hierarchy attachment files
        cleanupViewHierarchyAttachments(context)
    }

    private fun cleanupAutoRecordingDirectory(context: Context) {
        FileUtils.deleteDirectory(AttachmentManager.getAutoScreenRecordingVideosDirectory(context))
    }

    private fun cleanupInitialScreenshots(context: Context) {
        val initialAttachmentsDirectory = DiskUtils.getInstabugInternalDirectory(context)
        // clean up all screenshots stored in the root of the Instabug directory on the disk
        val initialScreenshots =
            initialAttachmentsDirectory.listFiles { _: File?, name: String? ->
                name?.startsWith(
                    "bug_",
                ) == true
            }
        // listFiles returns null when the directory does not exist or cannot be read, so the loop
        // is skipped in that case.
        if (initialScreenshots == null) return

        for (imagePath in initialScreenshots) {
            imagePath.delete()
        }
    }

    private fun cleanupViewHierarchyAttachments(context: Context) {
        val directory = DiskUtils.getInstabugInternalDirectory(context)
        // The elvis return handles the same null result of listFiles as the screenshot step does.
        val attachments =
            directory.listFiles {
                    _: File?, name: String? ->
                name?.startsWith(
                    "view_hierarchy_attachment",
                ) == true
            } ?: return
        for (file in attachments) {
            file.delete()
        }
    }

    private fun cleanupVideosDirectory(context: Context) {
        FileUtils.deleteDirectory(AttachmentManager.getNewInternalDirectory(context, "videos"))
    }
}
