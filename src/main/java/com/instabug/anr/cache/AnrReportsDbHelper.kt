/*
 * Stores ANR reports as rows of one SQLite table and reads them back, mapping each column to and
 * from an Anr field. insert writes the fields the upload needs, retrieveAll rebuilds Anr objects
 * in id order, and delete removes one row by id. Each call opens the database through the shared
 * DatabaseManager.
 */
package com.instabug.anr.cache

import android.content.ContentValues
import com.instabug.anr.model.Anr
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.State

/** The cached ANR reports, in the `anrs_table` of the SDK database. */
object AnrReportsDbHelper {
    const val TABLE_NAME = "anrs_table"
    const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ( id TEXT PRIMARY KEY, uuid TEXT, " +
        "main_thread_data TEXT, threads_data TEXT, state TEXT, anr_state INTEGER, anr_version TEXT, session_id TEXT, " +
        "temporary_server_token TEXT )"

    /**
     * A getter, so each access opens the database again through the manager.
     */
    private val db get() = DatabaseManager.getInstance().openDatabase()

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, as with an id already present
     * under the primary key.
     */
    @JvmStatic
    fun insert(anr: Anr): Long = db.insert(TABLE_NAME, null, ContentValues().apply {
        put("id", anr.id); put("uuid", anr.metadata.uuid); put("main_thread_data", anr.mainThreadData)
        // The state goes in as its JSON text, or as null when the ANR has none.
        put("threads_data", anr.threadsData); put("state", anr.state?.toJson()); put("anr_state", anr.anrState)
        put("anr_version", anr.anrVersion); put("session_id", anr.sessionId)
        put("temporary_server_token", anr.temporaryServerToken)
    })

    @JvmStatic
    fun getAnrsCount(): Int = db.query(TABLE_NAME, arrayOf("id"), null, null, null, null, null).use { it.count }

    /**
     * The cursor is closed by use, so the sequence is turned into a list inside it; ordering is by
     * the id text.
     */
    @JvmStatic
    fun retrieveAll(): List<Anr> = db.query(TABLE_NAME, null, null, null, null, null, "id ASC").use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent from
            // the cursor.
            fun s(column: String) = it.getString(it.getColumnIndexOrThrow(column))
            // A null state column gives an Anr with a null state; otherwise a new State is filled
            // from the stored JSON.
            Anr(s("id"), s("main_thread_data"), s("threads_data"), s("state")?.let { json -> State().apply { fromJson(json) } }, IncidentMetadata(s("uuid")))
                .apply {
                    anrState = it.getInt(it.getColumnIndexOrThrow("anr_state")); anrVersion = s("anr_version")
                    sessionId = s("session_id"); temporaryServerToken = s("temporary_server_token")
                }
        }.toList()
    }

    /**
     * Returns the number of rows removed, 0 when no row has that id.
     */
    @JvmStatic
    fun delete(id: String): Int = db.delete(TABLE_NAME, "id = ?", arrayOf(id))
}
