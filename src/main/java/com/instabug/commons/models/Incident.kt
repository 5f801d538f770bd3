package com.instabug.commons.models

import android.content.Context
import java.io.File

/** Something the crash parts report: a crash, an ANR, a fatal hang, a termination. */
interface Incident {
    val metadata: IncidentMetadata
    val type: Type

    /** The directory where the incident keeps its files. */
    fun getSavingDirOnDisk(ctx: Context): File

    enum class Type { ANR, BG_ANR, FatalHang, FatalCrash, NonFatalCrash, NDKCrash, Termination }
}
