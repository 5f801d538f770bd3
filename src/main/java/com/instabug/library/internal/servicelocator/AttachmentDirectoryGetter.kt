/*
 * Maps a possibly null context to AttachmentManager's internal attachment directory, for consumers
 * that take a (Context?) -> File? supplier such as DiskContentTracker.Factory.
 */
package com.instabug.library.internal.servicelocator

import android.content.Context

import com.instabug.library.internal.storage.AttachmentManager

import java.io.File

internal object AttachmentDirectoryGetter : (Context?) -> File? {

    /**
     * Any null handling is left to AttachmentManager.
     */
    override fun invoke(context: Context?): File? {
        return resolveAttachmentDirectory(context)
    }

    private fun resolveAttachmentDirectory(
        context: Context?
    ): File? {
        return AttachmentManager.getAttachmentInternalDirectory(context)
    }
}
