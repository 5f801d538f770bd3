/*
 * Models one app termination, identified by its metadata and id, with an optional saved state,
 * attachments and session id. The Factory either writes a given State as JSON into the incident's
 * saving directory and attaches zipped repro screenshots, or hands a bare instance to a caller's
 * initializer. The state is then loaded from stateUri by readStateFile and released by
 * clearStateFile.
 */
package com.instabug.terminations.model

import android.content.Context
import android.net.Uri
import com.instabug.commons.AttachmentsHolder
import com.instabug.commons.BasicAttachmentsHolder
import com.instabug.commons.caching.DiskHelper
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import java.io.File

/**
 * Holds all information about an app termination.
 */

internal class Termination
constructor(override val metadata: IncidentMetadata, val id: Long) : Incident,
    AttachmentsHolder by BasicAttachmentsHolder() {

    // Changes only through readStateFile and clearStateFile, so it stays null until readStateFile
    // runs.
    var state: State? = null
        private set

    var stateUri: Uri? = null

    /**
     * A temporary token used to send an attachment in the case where the termination info request hasn't finished yet.
     */
    var temporaryServerToken: String? = null

    // This is not the status of the termination itself.
    var incidentState = 1

    override val type = Incident.Type.Termination

    var sessionId: String? = null

    // Drops only the in-memory State; stateUri and the file it points to are left as they are.
    fun clearStateFile() {
        state = null
    }

    override fun getSavingDirOnDisk(ctx: Context): File {
        // The directory is keyed by type name and id, so the state file and screenshot zip of one
        // termination land together.
        return DiskHelper.getIncidentSavingDirectory(ctx, type.name, id.toString())
    }

    fun readStateFile(context: Context) {
        // Needs stateUri to be set first, by the Factory or by the caller.
        state = State.getState(context, stateUri)
    }

    object Factory {

        operator fun invoke(ctx: Context?, id: Long, sessionId: String, state: State?, screenshotsDir: File?, metadata: IncidentMetadata = IncidentMetadata.Factory.create()): Termination {
            val termination = Termination(metadata, id)
            // The foreground status is set before persisting, so the written JSON carries it.
            state?.setAppStatusToForeground()
            // stateUri stays null when either ctx or state is null, and nothing is written then.
            termination.stateUri = ctx.takeIf { state != null }?.let { state?.persist(it, termination.getSavingDirOnDisk(it)) }
            // Screenshots are attached only when both the directory and a context are given.
            screenshotsDir?.let {
                ctx?.let { context ->
                    addReproScreenshotsAttachment(termination, context, screenshotsDir)
                }
            }
            termination.sessionId = sessionId
            return termination
        }

        /**
         * Only id and metadata are fixed here; the creator sets the mutable fields such as
         * stateUri or sessionId.
         */
        operator fun invoke(id: Long, metadata: IncidentMetadata , creator: (Termination) -> Unit): Termination {
            val termination = Termination(metadata, id)
            creator(termination)
            return termination
        }

        private fun addReproScreenshotsAttachment(termination: Termination, context: Context, screenshotsDir: File) {
            val (filePath, isEncrypted) = DiskHelper.getReproScreenshotsZipPath(
                context,
                termination.id.toString(),
                termination.getSavingDirOnDisk(context),
                screenshotsDir
            )
            // With no zip path, the termination simply gets no screenshot attachment.
            if (filePath != null) {
                termination.addAttachment(
                    Uri.parse(filePath),
                    Attachment.Type.VISUAL_USER_STEPS,
                    isEncrypted
                )
            }
        }

        private fun State.persist(context: Context, savingDir: File): Uri {
            val stateFile = DiskHelper.getIncidentStateFile(savingDir, "app_termination_state")
            return DiskUtils.with(context)
                .writeOperation(WriteStateToFileDiskOperation(stateFile, toJson()))
                .execute()
        }
    }

    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if (other !is Termination) return false

        // State, stateUri, sessionId and attachments are ignored, matching hashCode.
        return this.metadata == other.metadata && this.id == other.id
    }

    override fun hashCode(): Int {
        var result = metadata.hashCode()
        result = result * 31 + id.hashCode()
        return result
    }

    override fun toString(): String {
        return "Termination(metadata=$metadata, id=$id)"
    }
}
