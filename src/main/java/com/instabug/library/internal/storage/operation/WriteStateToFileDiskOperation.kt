package com.instabug.library.internal.storage.operation

import android.net.Uri
import java.io.File

/** Writes a state's JSON into [file]; [execute] gives the file's Uri. */
class WriteStateToFileDiskOperation(private val file: File, private val stateJson: String) {
    fun execute(): Uri = file.apply { parentFile?.mkdirs(); writeText(stateJson) }.let(Uri::fromFile)
}
