/*
 * Lays out session replay monitoring storage as an "sr-monitoring" directory under a parent
 * directory, with one subdirectory per session named by its id. The factory resolves a Context and
 * a root File on each call and returns null if either is missing. The directory it builds treats
 * the id held in currentSpanId as the current session and every other subdirectory as old, so
 * currentSpanId must be set before invoke for the current session to be known.
 */
package com.instabug.library.sessionreplay.monitoring

import android.content.Context
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.SpansDirectory
import com.instabug.library.internal.filestore.SpansDirectoryFactory
import com.instabug.library.util.extenstions.getOrReportError
import com.instabug.library.util.extenstions.toDirectory
import com.instabug.library.util.extenstions.toSRLogMessage
import java.io.File

internal class MonitoringDirectory(
    private val currentSessionId: String?,
    parent: Directory
) : SpansDirectory(parent, "sr-monitoring") {

    /**
     * Keeps only subdirectories whose name differs from the current id, so plain files are
     * skipped. A null listing gives an empty list, and any thrown error also gives an empty list,
     * with the error reported under the IBG-SR tag.
     */
    override fun getOldSessionDirectories(): List<SessionDirectory> = runCatching {
        listFiles { file ->
            file.isDirectory && file.name != currentSessionId
        }?.map { SessionDirectory(it.name, this) }.orEmpty()
    }.getOrReportError(
        listOf(),
        "[Monitoring] Error retrieving monitoring old spans directories".toSRLogMessage(),
        tag = "IBG-SR"
    )

    /**
     * Null when no current id was given, so callers get no current session directory.
     */
    override fun getCurrentSessionDirectory(): SessionDirectory? = currentSessionId?.let {
        SessionDirectory(it, this)
    }

    internal class MonitoringDirectoryFactory(
        private val ctxGetter: () -> Context?,
        private val rootDirGetter: (Context) -> File?
    ) : SpansDirectoryFactory {

        /**
         * Read only when invoke runs, so changing it later doesn't affect a directory that was
         * already built.
         */
        override var currentSpanId: String? = null

        override fun invoke(): MonitoringDirectory? = ctxGetter()?.let { context ->
            rootDirGetter(context)?.toDirectory()?.let { rootDirectory ->
                MonitoringDirectory(currentSpanId, rootDirectory)
            }
        }

    }

}
