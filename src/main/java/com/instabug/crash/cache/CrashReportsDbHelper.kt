/*
 * Caches crash reports as rows of one SQLite table and rebuilds them as Crash objects. Insert
 * writes the state to a JSON file in the crash's directory and stores only its path, with the
 * attachments as a JSON array of path and type. retrieveAll reverses this. Update and delete
 * address rows by the crash id the uploader passes in.
 */
package com.instabug.crash.cache

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.instabug.commons.models.IncidentMetadata
import com.instabug.crash.models.Crash
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The cached crash reports, in the `crashes_table` of the SDK database; states are kept as files, attachments as their paths. */
object CrashReportsDbHelper {
    const val TABLE_NAME = "crashes_table"
    private const val ID = "id"
    private const val UUID = "uuid"
    private const val MESSAGE = "crash_message"
    private const val THREADS = "threads_details"
    private const val STATE = "crash_state"
    private const val HANDLED = "handled"
    private const val TOKEN = "temporary_server_token"
    private const val STATE_FILE = "state_file"
    private const val ATTACHMENTS = "attachments"

    /**
     * The id is the primary key, so updates and deletes by id touch at most one row.
     */
    const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ( $ID TEXT PRIMARY KEY, $UUID TEXT, " +
        "$MESSAGE TEXT, $THREADS TEXT, $STATE TEXT, $HANDLED INTEGER, $TOKEN TEXT, $STATE_FILE TEXT, $ATTACHMENTS TEXT )"

    /**
     * Each use asks the database manager to open the database rather than holding one handle.
     */
    private val db get() = DatabaseManager.getInstance().openDatabase()

    /** Caches the crash, its state written to a file in the crash's directory. */
    @JvmStatic
    fun insert(context: Context, crash: Crash): Long {
        // A crash without a state gets no file and a null state_file column.
        val stateFile = crash.state?.let { state ->
            File(crash.getSavingDirOnDisk(context), "crash_state.json").apply { writeText(state.toJson()) }
        }
        return db.insert(TABLE_NAME, null, ContentValues().apply {
            put(ID, crash.id); put(UUID, crash.metadata.uuid); put(MESSAGE, crash.crashMessage)
            put(THREADS, crash.threadsDetails); put(STATE, crash.crashState.name)
            put(HANDLED, if (crash.isHandled) 1 else 0); put(TOKEN, crash.temporaryServerToken)
            put(STATE_FILE, stateFile?.path)
            // Attachments are saved as paths and type names, e.g.
            // [{"path":"/a/b.zip","type":"VISUAL_USER_STEPS"}], which retrieveAll turns back into
            // file URIs.
            put(ATTACHMENTS, JSONArray(crash.attachments.map { JSONObject().put("path", it.localPath).put("type", it.type?.name) }).toString())
        })
    }

    @JvmStatic
    fun update(id: String, values: ContentValues): Int = db.update(TABLE_NAME, values, "$ID = ?", arrayOf(id))

    @JvmStatic
    fun delete(id: String): Int = db.delete(TABLE_NAME, "$ID = ?", arrayOf(id))

    /**
     * Rows come back ordered by id as text. The sequence is turned into a list inside use, before
     * the cursor closes.
     */
    @JvmStatic
    fun retrieveAll(): List<Crash> = db.query(TABLE_NAME, null, null, null, null, null, "$ID ASC").use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            // Returns null for a NULL column, which the reads below treat as absent.
            fun s(column: String) = it.getString(it.getColumnIndexOrThrow(column))
            // The state file may go with a crash deleted meanwhile: that crash has no state.
            val state = s(STATE_FILE)?.let { path -> runCatching { State().apply { fromJson(File(path).readText()) } }.getOrNull() }
            Crash(s(ID), IncidentMetadata(s(UUID)), state)
                .setCrashMessage(s(MESSAGE)).setThreadsDetails(s(THREADS))
                .setCrashState(Crash.CrashState.valueOf(s(STATE)))
                .setHandled(it.getInt(it.getColumnIndexOrThrow(HANDLED)) == 1)
                .apply {
                    temporaryServerToken = s(TOKEN)
                    // A NULL attachments column reads as an empty array, so the crash gets no
                    // attachments.
                    val attachments = JSONArray(s(ATTACHMENTS) ?: "[]")
                    for (i in 0 until attachments.length()) attachments.getJSONObject(i).let { a ->
                        addAttachment(Uri.fromFile(File(a.getString("path"))), Attachment.Type.valueOf(a.getString("type")), false)
                    }
                }
        }.toList()
    }

    /**
     * Only the id column is read; the count is the cursor's row count.
     */
    @JvmStatic
    fun getCrashesCount(): Int = db.query(TABLE_NAME, arrayOf(ID), null, null, null, null, null).use { it.count }
}
