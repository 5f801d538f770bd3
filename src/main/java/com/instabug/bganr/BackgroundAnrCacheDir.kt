/*
 * Lays out and looks up the background ANR folder and its two trace files inside a session cache
 * directory. The companion creates the folder and baseline file on demand and finds existing ones
 * by name. The instance resolves the folder for whatever session directory the parent reports at
 * call time, or null when there is none.
 */
package com.instabug.bganr

import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import java.io.File
import java.io.IOException

internal class BackgroundAnrCacheDir(
    private val parentDir: SessionCacheDirectory
) : FileCacheDirectory {

    companion object {

        private const val BG_ANR_FOLDER_NAME = "bg_anr"
        const val BASELINE_TRACE_FILE_NAME = "trace-bl.txt"
        const val VALIDATED_TRACE_FILE_NAME = "trace-vld.txt"

        /**
         * Builds the path only; nothing is created on disk here.
         */
        private fun getBackgroundAnrDir(sessionDir: File): File {
            return File(sessionDir.absolutePath + File.separator + BG_ANR_FOLDER_NAME)
        }

        /**
         * Creates the structure of the background ANR cache directory inside the current session cache directory.
         * returns the created trace baseline file.
         */
        @Throws(IOException::class)
        fun createTraceBaselineFile(sessionDir: File): File {
            val bgAnrDir = getBackgroundAnrDir(sessionDir)

            if (!bgAnrDir.exists()) {
                bgAnrDir.mkdirs()
            }

            val traceBaseLineFile = File(bgAnrDir.absolutePath + File.separator + BASELINE_TRACE_FILE_NAME)
            // An existing folder and file are reused, so repeated calls return the same baseline
            // file without truncating it.
            if (!traceBaseLineFile.exists()) {
                traceBaseLineFile.createNewFile()
            }
            return traceBaseLineFile
        }

        fun searchForBackgroundAnrDir(sessionDir: File): File? {
            // Checks direct children only; the result is null when listFiles returns null for
            // sessionDir.
            val bgAnrDirs = sessionDir.listFiles { pathname -> pathname.isDirectory && pathname.name == BG_ANR_FOLDER_NAME }
            return bgAnrDirs?.firstOrNull()
        }

        fun searchForTraceBaselineFile(sessionDir: File): File? {
            val bgAnrDir = searchForBackgroundAnrDir(sessionDir)
            // Null when the bg_anr folder is missing; the name filter admits a file or a folder
            // alike.
            val traceBl = bgAnrDir?.listFiles { pathname -> pathname.name == BASELINE_TRACE_FILE_NAME }
            return traceBl?.firstOrNull()
        }

        fun searchForValidatedTraceFile(sessionDir: File): File? {
            val bgAnrDir = searchForBackgroundAnrDir(sessionDir)
            val traceVld = bgAnrDir?.listFiles { pathname -> pathname.name == VALIDATED_TRACE_FILE_NAME }
            return traceVld?.firstOrNull()
        }
    }

    /**
     * Resolved on each call, so it follows session changes without being rebuilt.
     */
    override fun getFileDirectory(): File? {
        return parentDir.currentSessionDirectory?.let { getBackgroundAnrDir(it) }
    }
}
