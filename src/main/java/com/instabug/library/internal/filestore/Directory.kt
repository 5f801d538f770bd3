package com.instabug.library.internal.filestore

import java.io.File

/** A directory the file store operates in. */
open class Directory(parent: File?, name: String) : File(parent, name) {
    constructor(file: File) : this(file.absoluteFile.parentFile, file.name)
}

/** Gives the directory to operate in, or null when it can't be had (e.g. no context yet). */
fun interface DirectoryFactory<out T : Directory> {
    operator fun invoke(): T?
}
