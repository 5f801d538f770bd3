package com.instabug.anr.model

import android.content.Context
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.model.State
import java.io.File

/** An ANR report: the main thread's blocking error, the threads, and the state when it happened. */
class Anr(
    val id: String,
    val mainThreadData: String?,
    val threadsData: String?,
    var state: State?,
    override val metadata: IncidentMetadata,
) : Incident {
    var temporaryServerToken: String? = null
    var anrState: Int = 0
    var anrVersion: String = "v1"
    var sessionId: String? = null

    override val type: Incident.Type
        get() = if (state?.appStatus == "background") Incident.Type.BG_ANR else Incident.Type.ANR

    override fun getSavingDirOnDisk(ctx: Context): File =
        File(AttachmentManager.getAttachmentInternalDirectory(ctx), "anrs/$id").apply { mkdirs() }
}
