package com.instabug.library.util.extenstions

import com.instabug.library.internal.filestore.Directory
import java.io.File

fun <T : File> T.takeIfExists(): T? = takeIf { it.exists() }

fun File.toDirectory(): Directory = Directory(this)

/** Makes the directory and its parents, reporting instead of throwing. */
fun File.mkdirsDefensive(): Boolean = runCatching { mkdirs() }.onFailure { it.logError("Couldn't create $this") }.getOrDefault(false)

/** Deletes the file or the directory with its content, reporting instead of throwing. */
fun File.deleteRecursivelyDefensive(): Boolean = runCatching { deleteRecursively() }.onFailure { it.logError("Couldn't delete $this") }.getOrDefault(false)

private fun Throwable.logError(message: String) =
    com.instabug.library.util.InstabugSDKLogger.e("IBG-Core", message, this)
