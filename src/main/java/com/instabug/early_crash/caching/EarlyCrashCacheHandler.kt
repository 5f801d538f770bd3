/*
 * Keeps early crash reports as JSON files in a reports directory, one file per id, and supports
 * saving, reading, listing, deleting and trimming them. Each operation runs inside the given
 * ExecutionMode. Each one first gets the directory from the factory and caches it in
 * reportsDirectory. If the factory yields null, the operation does nothing, and reads yield null
 * or an empty list. Save creates a missing directory, while every other operation skips it. Per-id
 * lookups go through getFileSelector, which resolves the directory the same way.
 */
package com.instabug.early_crash.caching

import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.internal.filestore.CreateNewFile
import com.instabug.library.internal.filestore.DeleteFile
import com.instabug.library.internal.filestore.DeleteOldestFilesOnLimit
import com.instabug.library.internal.filestore.FileSelector
import com.instabug.library.internal.filestore.JSONObjectAggregator
import com.instabug.library.internal.filestore.MostRecentFileSelector
import com.instabug.library.internal.filestore.OperationScopeBuilder
import com.instabug.library.internal.filestore.ReadJSONFromFile
import com.instabug.library.internal.filestore.WriteJSONToFile
import com.instabug.library.util.extenstions.deleteRecursivelyDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.takeIfExists

import java.io.File

import org.json.JSONObject

internal class EarlyCrashCacheHandler(
    private val directoryFactory: ReportsDirectory.Factory,
) : IEarlyCrashCacheHandler {

    /**
     * Set from the first factory call. A null result leaves it null, so the factory is asked again
     * on the next call.
     */
    private var reportsDirectory: ReportsDirectory? = null

    override fun clearAll(execMode: ExecutionMode) = execMode.execute {
        val directory = reportsDirectory ?: directoryFactory().also { reportsDirectory = it }
        // Removes the whole directory with its files. The cached ReportsDirectory stays, so a
        // later save recreates the folder through mkdirsDefensive.
        directory?.takeIfExists()?.deleteRecursivelyDefensive()
    }

    override fun delete(id: String, execMode: ExecutionMode) = execMode.execute {
        val directory = reportsDirectory ?: directoryFactory().also { reportsDirectory = it }
        directory?.takeIfExists()?.also {
            val deleteOp = DeleteFile(getFileSelector(id))
            deleteOp(it)
        }
    }

    override fun get(id: String, execMode: ExecutionMode) = execMode {
        val directory = reportsDirectory ?: directoryFactory().also { reportsDirectory = it }
        directory?.takeIfExists()?.let {
            // Reads the single report file for the id. The result is null when the directory is
            // missing or the selector finds no file.
            val readOp = ReadJSONFromFile(getFileSelector(id), JSONObjectAggregator())
            readOp(it)
        }
    }

    override fun getIds(execMode: ExecutionMode) = execMode {
        val directory = reportsDirectory ?: directoryFactory().also { reportsDirectory = it }
        // Ids are file names without extension, for example "42.txt" gives "42". A missing
        // directory or a null listFiles result gives an empty list.
        directory?.takeIfExists()?.listFiles()?.map(File::nameWithoutExtension).orEmpty()
    }

    override fun getMostRecent(execMode: ExecutionMode) = execMode {
        val directory = reportsDirectory ?: directoryFactory().also { reportsDirectory = it }
        directory?.takeIfExists()?.let {
            val fileSelector = MostRecentFileSelector<ReportsDirectory>()
            val mostRecentFile = fileSelector(it)
            mostRecentFile?.let { file ->
                val readOp = ReadJSONFromFile(
                    FileSelector<ReportsDirectory> { _ -> file },
                    JSONObjectAggregator()
                )
                val json = readOp(it)
                // Pairs the id taken from the file name with its JSON. Nothing is returned when no
                // JSON was read.
                json?.let { nonNullJson -> file.nameWithoutExtension to nonNullJson }
            }
        }
    }

    override fun save(id: Long, crashJson: JSONObject, execMode: ExecutionMode) =
        execMode.execute {
            val directory: ReportsDirectory? =
                reportsDirectory ?: directoryFactory()
                    .also { reportsDirectory = it }
            directory?.also {
                // Only save creates the directory, so the first report can be written before
                // anything exists.
                if (!it.exists()) it.mkdirsDefensive()
                val fileSelector = getFileSelector(id.toString())
                // The id becomes the file name, for example 42 gives "42.txt". The file is created
                // first, then the JSON is written into it.
                val saveOp =
                    OperationScopeBuilder(CreateNewFile(fileSelector))
                        .continueWith(WriteJSONToFile(fileSelector, crashJson))
                        .buildAndExecute(it)
            }
        }

    override fun trim(limit: Int, execMode: ExecutionMode) {
        execMode.execute {
            val directory: ReportsDirectory? =
                reportsDirectory ?: directoryFactory()
                    .also {
                        reportsDirectory = it
                    }

            directory?.takeIfExists()?.also {
                // Trimming uses the caller's limit and runs only on a directory that already
                // exists.
                val deleteOp = DeleteOldestFilesOnLimit<ReportsDirectory>(limit)
                deleteOp(it)
            }
        }
    }

    /**
     * The directory is resolved when the selector runs, not when it is built. A missing directory
     * makes the selector yield null.
     */
    private fun getFileSelector(id: String): FileSelector<ReportsDirectory> {
        return FileSelector<ReportsDirectory> {
            return@FileSelector (reportsDirectory
                ?: directoryFactory().also { reportsDirectory = it })
                ?.takeIfExists()
                ?.reportFile(id)
        }
    }
}
