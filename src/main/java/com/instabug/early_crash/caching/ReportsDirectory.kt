/*
 * Puts reports in an "early_crashes" directory under a root and maps each id to "<id>.txt". The
 * factory builds it from a context getter and a root getter, and yields null when either getter
 * returns null.
 */
package com.instabug.early_crash.caching

import android.content.Context

import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.DirectoryFactory
import com.instabug.library.util.extenstions.toDirectory

import java.io.File

internal class ReportsDirectory(parent: Directory) :
    Directory(parent, "early_crashes") {
    fun reportFile(id: String): File = File(this, "$id.txt")

    class Factory(
        private val ctxGetter: () -> Context?,
        private val rootDirGetter: (Context) -> File?,
    ) : DirectoryFactory<ReportsDirectory> {
        override fun invoke(): ReportsDirectory? =
            ctxGetter()?.run(rootDirGetter)?.toDirectory()?.let(::ReportsDirectory)
    }
}
