/*
 * Collects an incident's attachments in memory, one Attachment per addAttachment call, named after
 * the URI's last path segment.
 */
package com.instabug.commons

import android.net.Uri
import com.instabug.library.model.Attachment

/** Holds the attachments of an incident. */
interface AttachmentsHolder {
    val attachments: List<Attachment>
    fun addAttachment(uri: Uri, type: Attachment.Type, isEncrypted: Boolean)
}

class BasicAttachmentsHolder : AttachmentsHolder {
    /**
     * It is a MutableList, so holders of the concrete type can change it directly; duplicates are
     * kept.
     */
    override val attachments: MutableList<Attachment> = ArrayList()

    override fun addAttachment(uri: Uri, type: Attachment.Type, isEncrypted: Boolean) {
        attachments.add(Attachment(uri.lastPathSegment, uri.path, type))
    }
}
