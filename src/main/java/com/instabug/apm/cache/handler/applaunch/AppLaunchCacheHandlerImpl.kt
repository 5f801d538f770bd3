/*
 * Stores and reads app launch records per session, each call opening the shared database and
 * running one statement inside withDatabase. toValues turns a model into a row and serializes its
 * stages map to a JSON string, and the read path parses that string back into a map. An insert
 * writes the new row id back into the model, so updateAppLaunch can later find the row by that id.
 * Trims keep the highest ids.
 */
package com.instabug.apm.cache.handler.applaunch

import android.content.ContentValues
import com.instabug.apm.cache.model.AppLaunchCacheModel
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppLaunchEntry.TABLE_NAME
import org.json.JSONObject

/** App launches in apm_app_launch_table, their stages kept as one JSON object. */
class AppLaunchCacheHandlerImpl : AppLaunchCacheHandler {

    /**
     * Any exception from opening the database or from the block is reported as a non-fatal and
     * replaced by fallback, so callers get -1, an empty list or 0 instead of a throw.
     */
    private fun <T> withDatabase(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
        runCatching { DatabaseManager.getInstance().openDatabase().block() }
            .onFailure { IBGDiagnostics.reportNonFatal(it, "APM app launches: couldn't $action") }
            .getOrDefault(fallback)

    private fun AppLaunchCacheModel.toValues(sessionId: String?) = ContentValues().apply {
        // Left out when null, so an update built with a null session keeps the row's existing
        // session_id instead of clearing it.
        sessionId?.let { put("session_id", it) }
        put("type", type)
        put("screen_name", screenName)
        put("start_time", startTime)
        put("duration", duration)
        // A null map stores SQL NULL and overwrites any stages already saved; otherwise the map
        // becomes one JSON object.
        put("stages", stages?.let { JSONObject(it).toString() })
    }

    override fun insertAppLaunch(sessionId: String, appLaunch: AppLaunchCacheModel): Long = withDatabase("insert", -1L) {
        insert(TABLE_NAME, null, appLaunch.toValues(sessionId)).also { appLaunch.id = it }
    }

    override fun getAppLaunchesForSession(sessionId: String): List<AppLaunchCacheModel> = withDatabase("read", emptyList()) {
        rawQuery("SELECT * FROM $TABLE_NAME WHERE session_id = ? ORDER BY id", arrayOf(sessionId))?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(AppLaunchCacheModel().apply {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                    type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
                    screenName = cursor.getString(cursor.getColumnIndexOrThrow("screen_name"))
                    startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"))
                    duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"))
                    // Each JSON value is read back with getString, so every stage value comes back
                    // as a string; a NULL column gives null stages.
                    stages = cursor.getString(cursor.getColumnIndexOrThrow("stages"))?.let { text ->
                        JSONObject(text).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }
                    }
                })
            }
        }.orEmpty()
    }

    override fun trimAppLaunchesToLimit(sessionId: String, limit: Long, type: String): Int = withDatabase("trim", 0) {
        // Deletes rows of this session and type whose id is not among the [limit] highest; with
        // ids 1 to 5 and limit 3 it removes 1 and 2 and returns 2.
        delete(
            TABLE_NAME,
            "session_id = ? AND type = ? AND id NOT IN " +
                    "(SELECT id FROM $TABLE_NAME WHERE session_id = ? AND type = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, type, sessionId, type, limit.toString())
        )
    }

    override fun trimAppLaunchesToLimit(limit: Long, type: String) {
        withDatabase("trim", 0) {
            delete(
                TABLE_NAME,
                "type = ? AND id NOT IN (SELECT id FROM $TABLE_NAME WHERE type = ? ORDER BY id DESC LIMIT ?)",
                arrayOf(type, type, limit.toString())
            )
        }
    }

    override fun removeAll() {
        withDatabase("remove all", 0) { delete(TABLE_NAME, null, null) }
    }

    override fun removeAppLaunches(sessionId: String) {
        withDatabase("remove", 0) { delete(TABLE_NAME, "session_id = ?", arrayOf(sessionId)) }
    }

    override fun updateAppLaunch(appLaunch: AppLaunchCacheModel) {
        // Matches on the model's id, so the model needs the id set by insertAppLaunch or read by
        // getAppLaunchesForSession.
        withDatabase("update", 0) { update(TABLE_NAME, appLaunch.toValues(null), "id = ?", arrayOf(appLaunch.id.toString())) }
    }
}
