package com.instabug.fatalhangs.model

import android.content.Context
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.model.State
import java.io.File

/** A hang: the main thread blocked long enough for the user to notice (the app may be killed for it). */
class FatalHang(
    val id: String,
    val message: String,
    val mainThreadData: String?,
    val threadsData: String?,
    val lastActivity: String?,
    var state: State?,
    override val metadata: IncidentMetadata,
) : Incident {
    var temporaryServerToken: String? = null
    override val type = Incident.Type.FatalHang
    override fun getSavingDirOnDisk(ctx: Context): File =
        File(AttachmentManager.getAttachmentInternalDirectory(ctx), "fatal_hangs/$id").apply { mkdirs() }
}
