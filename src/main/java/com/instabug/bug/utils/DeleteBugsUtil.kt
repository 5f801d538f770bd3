package com.instabug.bug.utils

import android.content.Context
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.library.model.Attachment
import java.io.File

/** Deletes the bug's stored row and its attachments' files. */
fun deleteBug(bug: Bug, context: Context) {
    bug.attachments.forEach { deleteAttachment(it, bug.id) }
    bug.id?.let(ServiceLocator.getBugReportsDbHelper()::delete)
}

/** Deletes the bug as [deleteBug] does, and its directory with its state file. */
fun deleteBugAndStateFile(bug: Bug, context: Context) {
    deleteBug(bug, context)
    BugUtils.getBugAttachmentFolder(context, bug.id)?.let { File(it).deleteRecursively() }
}

/** Deletes the attachment's file, if it has one. */
fun deleteAttachment(attachment: Attachment, bugId: String?) {
    attachment.localPath?.let { File(it).delete() }
}
