/*
 * Holds one bug report's content and upload progress; the id defaults to a random UUID and
 * bugState starts at READY_TO_BE_SENT.
 */
package com.instabug.bug.model

import android.net.Uri
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import java.util.UUID

/** A bug report (bug, feedback, question or frustrating experience) and how far its upload got. */
class Bug @JvmOverloads constructor(var id: String? = UUID.randomUUID().toString()) {

    enum class BugState { READY_TO_BE_SENT, LOGS_READY_TO_BE_UPLOADED, ATTACHMENTS_READY_TO_BE_UPLOADED }

    var message: String? = null
    var email: String? = null
    var type: String? = null
    var bugState: BugState = BugState.READY_TO_BE_SENT
    var temporaryServerToken: String? = null
    var connectionError: String? = null
    var viewHierarchy: String? = null
    var actionableConsents: List<String>? = null
    var frustratingExperienceInternalId: Long? = null
    var frustratingExperienceExternalId: String? = null
    var attachments: MutableList<Attachment> = mutableListOf()
    var extraReportFields: List<ExtraReportField>? = null
    var state: State? = null

    fun addAttachment(uri: Uri, type: Attachment.Type) {
        // The name and the path both come from the URI, and either can be null for a URI without a
        // path.
        attachments += Attachment(uri.lastPathSegment, uri.path, type)
    }

    /**
     * Prints only the id, type and bugState, leaving out the message, email and attachments.
     */
    override fun toString(): String = "Bug(id=$id, type=$type, state=$bugState)"
}
