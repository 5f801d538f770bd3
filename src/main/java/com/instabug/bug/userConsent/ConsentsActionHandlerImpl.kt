/*
 * Applies the action strings in a bug's actionableConsents by stripping data from the bug in
 * place. "drop_auto_captured_media" removes view hierarchy, main screenshot, auto screen recording
 * and visual user steps attachments, and also clears the view hierarchy and visual user steps
 * fields. "drop_logs" drops the state logs and removes file attachments. Any other action string
 * is ignored. Each removed attachment is first passed to deleteAttachment with the bug id and then
 * taken out of the bug's attachment list.
 */
package com.instabug.bug.userConsent

import com.instabug.bug.model.Bug
import com.instabug.bug.utils.deleteAttachment
import com.instabug.library.model.Attachment
import com.instabug.library.util.dropLogs

internal class ConsentsActionHandlerImpl : ConsentsActionHandler {

    override fun handle(bug: Bug) {
        val actions = bug.actionableConsents
        // A null or empty action list leaves the bug untouched.
        if (actions.isNullOrEmpty()) return
        for (action in actions) {
            when (action) {
                "drop_auto_captured_media" -> dropAutoCapturedMedia(bug)
                "drop_logs" -> dropLogs(bug)
            }
        }
    }

    private fun dropAutoCapturedMedia(bug: Bug) {
        dropAutoCapturedMediaAttachments(bug)
        clearViewHierarchy(bug)
        clearVisualUserSteps(bug)
    }

    private fun dropAutoCapturedMediaAttachments(bug: Bug) {
        val mediaAttachmentTypes = listOf(
            Attachment.Type.VIEW_HIERARCHY,
            Attachment.Type.MAIN_SCREENSHOT,
            Attachment.Type.AUTO_SCREEN_RECORDING_VIDEO,
            Attachment.Type.VISUAL_USER_STEPS,
        )
        val attachmentsToRemove = bug.attachments
            ?.filter { it.type in mediaAttachmentTypes }
            ?.onEach { attachment -> deleteAttachment(attachment, bug.id) }
            ?: return

        // The matches are collected into a separate list first, so the attachment list is not
        // changed while it is being filtered.
        bug.attachments?.removeAll(attachmentsToRemove)
    }

    private fun dropLogs(bug: Bug) {
        bug.state?.dropLogs()
        removeFileAttachments(bug)
    }

    private fun removeFileAttachments(bug: Bug): Boolean? = bug.attachments
        ?.filter { it.type == Attachment.Type.ATTACHMENT_FILE }
        ?.onEach { deleteAttachment(it, bug.id) }
        ?.toList()
        ?.let { attachmentsToRemove -> bug.attachments?.removeAll(attachmentsToRemove) }

    private fun clearVisualUserSteps(bug: Bug) {
        bug.state?.visualUserSteps = null
    }

    private fun clearViewHierarchy(bug: Bug) {
        bug.viewHierarchy = null
    }
}
