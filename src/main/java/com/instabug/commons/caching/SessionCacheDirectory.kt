package com.instabug.commons.caching

import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.logscollection.DataWatcher
import com.instabug.library.logscollection.WatchersHolder
import java.io.File

/** A cache directory with one sub-directory per session; old sessions are kept while watched. */
interface SessionCacheDirectory : DataWatcher {
    val currentSessionDirectory: File?
    fun getOldSessionsDirectories(): List<File>
}

/**
 * The crash parts' session directories, `<sdk dir>/crashes/<session id>`; each holds a `<start millis>-sst`
 * file. Old session directories are deleted once every watcher consented.
 */
class CrashesCacheDir : SessionCacheDirectory, WatchersHolder() {
    private val root: File? get() = Instabug.getApplicationContext()?.let { File(DiskUtils.getInstabugInternalDirectory(it), "crashes") }

    override val currentSessionDirectory: File?
        get() = InstabugCore.getRunningSession()?.let { session ->
            root?.let { File(it, session.id) }?.apply {
                if (!exists() && mkdirs()) File(this, "${session.startTimestampMicros / 1000}$STARTER_SUFFIX").createNewFile()
            }
        }

    override fun getOldSessionsDirectories(): List<File> {
        val current = InstabugCore.getRunningSession()?.id
        return root?.listFiles()?.filter { it.isDirectory && it.name != current }.orEmpty()
    }

    override fun consentOnCleansing(watcherId: Int) {
        super.consentOnCleansing(watcherId)
        if (takeCleansingConsent()) getOldSessionsDirectories().forEach { it.deleteRecursively() }
    }

    companion object {
        private const val STARTER_SUFFIX = "-sst"

        /** The file whose name is the session's start time. */
        @JvmStatic
        fun getSessionStarterFile(sessionDir: File): File? = sessionDir.listFiles()?.firstOrNull { it.name.endsWith(STARTER_SUFFIX) }
    }
}
