package com.instabug.library.logging.disklogs

import android.text.format.DateUtils
import com.instabug.library.internal.resolver.LoggingSettingResolver
import com.instabug.library.util.FileUtils
import com.instabug.library.util.TimeUtils
import java.io.File
import java.io.IOException

internal object DiskLogFiles {

    /**
     * Creates a new log file in the given directory with the current timestamp as name.
     * If a file with the same name already exists, it returns that file instead.
     *
     * @param logsDirectory Directory where the log file will be created.
     * @return The created or existing log file, or null if the directory is null or creation failed.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createLogFile(logsDirectory: File?): File? {
        if (logsDirectory == null) return null
        val logFile = File("${logsDirectory.absolutePath}/${TimeUtils.currentTimeMillis()}.txt")
        if (!logFile.exists()) {
            val isSuccessful = logFile.createNewFile()
            return if (isSuccessful) logFile else null
        }
        return logFile
    }

    /**
     * Deletes the oldest file in the directory based on last modified time.
     *
     * @param logDirectory Directory containing the log files.
     */
    @JvmStatic
    fun deleteOldestFile(logDirectory: File?) {
        logDirectory?.listFiles()?.takeIf { it.isNotEmpty() }?.let { files ->
            files.toMutableList()
                .apply { FileUtils.sortByLastModifiedAsc(this) }[0].delete()
        }
    }

    /**
     * Returns true if the total file size reaches the maximum allowed capacity.
     *
     * @param directory Directory containing the log files.
     * @return True if the file limit is reached, false otherwise.
     */
    @JvmStatic
    fun isFileSizeLimitReached(directory: File?): Boolean {
        if (directory == null) return false
        val maxSizeKb = LoggingSettingResolver.getInstance().getLoggingSettings()?.getMaxTotalSize() ?: 20000L
        return FileUtils.getSize(directory) >= maxSizeKb
    }

    /**
     * Returns true if the log file size reaches the defined max limit.
     *
     * @param logFile The log file to check.
     * @return True if the log file is full, false otherwise.
     */
    @JvmStatic
    fun isLogFileFull(logFile: File): Boolean {
        val maxLogFileSizeKb = LoggingSettingResolver.getInstance().getLoggingSettings()?.getMaxFileSize() ?: 5000L
        return FileUtils.getSize(logFile) >= maxLogFileSizeKb
    }

    /**
     * Parses the timestamp from a file's name.
     *
     * @param file File with a name formatted as timestamp.
     * @return The timestamp in milliseconds, or -1 if parsing failed.
     */
    @JvmStatic
    fun parseFileTimestamp(file: File?): Long {
        return try {
            file
                ?.name
                ?.replace(".txt", "")
                ?.toLong() ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Returns the latest log file if it's from today. Otherwise, creates a new log file.
     *
     * @param logDirectory Directory containing the log files.
     * @return The latest or newly created log file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getLatestOrCreateFile(logDirectory: File?): File? {
        if (logDirectory == null) return null
        logDirectory.listFiles()?.takeIf { it.isNotEmpty() }?.let { files ->
            files.toMutableList()
                .apply { FileUtils.sortByLastModifiedAsc(this) }
                .last()
                .takeIf { isFileFromToday(it) }?.let { return it }
        }
        return createLogFile(logDirectory)
    }

    /**
     * Checks if a file was created today based on its timestamp.
     *
     * @param logFile The file to check.
     * @return True if the file is from today, false otherwise.
     */
    @JvmStatic
    fun isFileFromToday(logFile: File?): Boolean = logFile != null && DateUtils.isToday(parseFileTimestamp(logFile))
}
