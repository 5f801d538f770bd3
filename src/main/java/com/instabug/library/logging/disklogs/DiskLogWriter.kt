package com.instabug.library.logging.disklogs

import com.instabug.library.Instabug
import com.instabug.library.internal.resolver.LoggingSettingResolver
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.PoolProvider
import java.io.File

/** Writes the SDK's log lines to daily files, while the backend turns disk logs on. */
internal object DiskLogWriter {

    private const val DIRECTORY = "instabug_sdk_logs"

    @JvmStatic
    fun logsDirectory(): File? = Instabug.getApplicationContext()?.let { File(it.filesDir, DIRECTORY) }

    @JvmStatic
    fun log(level: String, tag: String?, message: String?) {
        LoggingSettingResolver.getInstance().getLoggingSettings() ?: return
        val directory = logsDirectory() ?: return
        val line = "${TimeUtils.currentTimeMillis()} $level/$tag: $message\n"
        PoolProvider.getSingleThreadExecutor("disk-logs").execute { runCatching { write(directory, line) } }
    }

    private fun write(directory: File, line: String) {
        directory.mkdirs()
        while (DiskLogFiles.isFileSizeLimitReached(directory) && !directory.list().isNullOrEmpty()) {
            DiskLogFiles.deleteOldestFile(directory)
        }
        var file = DiskLogFiles.getLatestOrCreateFile(directory) ?: return
        if (DiskLogFiles.isLogFileFull(file)) {
            // A new file of this day, named by the time (a later millisecond than the full one's).
            Thread.sleep(1)
            file = DiskLogFiles.createLogFile(directory) ?: return
        }
        file.appendText(line)
    }
}
