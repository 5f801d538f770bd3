/*
 * Stores UI traces and their screen-loading metrics in two tables linked by the trace's row id.
 * Each call goes through the file's withDatabase, which reports a failure as non-fatal and returns
 * a fallback. Reading a session's traces rebuilds each ended trace and attaches its newest loading
 * metric and its web view traces from the service locator's handler. removeAll and the global
 * trimToLimit also clear loading rows; the per-session trim and clearPreviousUnEndedTraces leave
 * them.
 */
package com.instabug.apm.cache.handler.uitrace

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.TABLE_NAME
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmUiTraceEntry.UI_LOADING_TABLE_NAME
import org.json.JSONObject

/**
 * action labels the non-fatal report, and fallback is returned for any Throwable raised while
 * opening the database or running block.
 */
private fun <T> withDatabase(action: String, fallback: T, block: SQLiteDatabaseWrapper.() -> T): T =
    runCatching { DatabaseManager.getInstance().openDatabase().block() }
        .onFailure { IBGDiagnostics.reportNonFatal(it, "APM UI traces: couldn't $action") }
        .getOrDefault(fallback)

/**
 * These throw when the column is absent, which the surrounding withDatabase catches.
 */
private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))

/** UI traces in apm_ui_traces; a trace is ended once it has a duration. */
class UiTraceCacheHandlerImpl(
    private val uiLoadingCacheHandler: UiLoadingMetricCacheHandler = UiLoadingMetricCacheHandlerImpl()
) : UiTraceCacheHandler {

    // Shared by insert and update. id is left out so that update never rewrites it and insert can
    // add it separately.
    private fun UiTraceCacheModel.toValues() = ContentValues().apply {
        put("session_id", sessionId)
        put("name", name)
        put("screen_title", screenTitle)
        put("duration", duration)
        put("small_drops_duration", smallDropsDuration)
        put("large_drops_duration", largeDropsDuration)
        put("user_defined", isUserDefined)
        put("start_timestamp", startTimestamp)
        put("start_time_micros", startTimeInMicros)
        put("refresh_rate", refreshRate)
        put("battery_level", batteryLevel)
        put("power_save_mode", powerSaveMode)
        put("orientation", orientation)
        put("container_name", containerName)
        put("module_name", moduleName)
    }

    /** The row takes the trace's id, given when the trace was made, when it has one. */
    override fun insert(model: UiTraceCacheModel): Long = withDatabase("insert", -1L) {
        // On success the row id, whether kept or assigned, is written back to model.id, so a later
        // update by id reaches this row. A result of -1 reports failure and leaves model.id as it
        // was.
        insert(TABLE_NAME, null, model.toValues().apply { if (model.id > 0) put("id", model.id) })
            .also { if (it != -1L) model.id = it }
    }

    override fun update(model: UiTraceCacheModel): Int = withDatabase("update", 0) {
        update(TABLE_NAME, model.toValues(), "id = ?", arrayOf(model.id.toString()))
    }

    // Each delete has its own catch, so the loading table is cleared even if clearing the traces
    // fails.
    override fun removeAll() {
        withDatabase("remove all", 0) { delete(TABLE_NAME, null, null) }
        uiLoadingCacheHandler.removeAll()
    }

    // Sets every trace's drop durations to -1, the same value a new UiTraceCacheModel starts with.
    override fun removeUiHangs() {
        withDatabase("remove hangs", 0) {
            update(TABLE_NAME, ContentValues().apply {
                put("small_drops_duration", -1L)
                put("large_drops_duration", -1L)
            }, null, null)
        }
    }

    // Keeps the session's newest limit traces by id, deletes its older ones and returns the count.
    // For example, ids 1 to 5 with limit 2 lose 1, 2 and 3. Other sessions and loading rows are
    // untouched.
    override fun trimToLimit(sessionId: String, limit: Long): Int = withDatabase("trim", 0) {
        delete(
            TABLE_NAME,
            "session_id = ? AND id NOT IN (SELECT id FROM $TABLE_NAME WHERE session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, limit.toString())
        )
    }

    override fun trimToLimit(limit: Long) {
        // Trims traces first so that the second delete also removes the loading rows of traces
        // just deleted, along with any that were already orphaned.
        withDatabase("trim", 0) {
            delete(TABLE_NAME, "id NOT IN (SELECT id FROM $TABLE_NAME ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString()))
            delete(UI_LOADING_TABLE_NAME, "ui_trace_id NOT IN (SELECT id FROM $TABLE_NAME)", null)
        }
    }

    /** Drops the session's traces that never ended and are older than its last ended automatic one (an app's own trace runs beside them). */
    override fun clearPreviousUnEndedTraces(sessionId: String) {
        // The subquery is NULL when the session has no ended automatic trace, and then nothing is
        // deleted. With un-ended ids 4 and 7 and an ended automatic id 6, only 4 goes.
        withDatabase("clear un-ended", 0) {
            delete(
                TABLE_NAME,
                "session_id = ? AND duration <= 0 AND id < (SELECT MAX(id) FROM $TABLE_NAME WHERE session_id = ? AND duration > 0 AND user_defined = ?)",
                arrayOf(sessionId, sessionId, "0")
            )
        }
    }

    // Returns only ended traces, those with a duration above 0, in id order. Each row costs up to
    // two further lookups, one for the loading metric and one for web view traces. webViewTraces
    // stays null when the service locator gives no handler.
    override fun getBySessionId(sessionId: String): List<UiTraceCacheModel> = withDatabase("read", emptyList()) {
        rawQuery("SELECT * FROM $TABLE_NAME WHERE session_id = ? AND duration > 0 ORDER BY id", arrayOf(sessionId))?.use { c ->
            buildList {
                while (c.moveToNext()) add(UiTraceCacheModel().apply {
                    id = c.long("id")
                    this.sessionId = c.string("session_id")
                    name = c.string("name")
                    screenTitle = c.string("screen_title")
                    duration = c.long("duration")
                    smallDropsDuration = c.long("small_drops_duration")
                    largeDropsDuration = c.long("large_drops_duration")
                    isUserDefined = c.int("user_defined") == 1
                    startTimestamp = c.long("start_timestamp")
                    startTimeInMicros = c.long("start_time_micros")
                    refreshRate = c.int("refresh_rate")
                    batteryLevel = c.int("battery_level")
                    // A NULL column stays null, so an unknown power-save state is kept apart from
                    // false.
                    powerSaveMode = c.getColumnIndexOrThrow("power_save_mode").let { if (c.isNull(it)) null else c.getInt(it) == 1 }
                    orientation = c.string("orientation")
                    containerName = c.string("container_name")
                    moduleName = c.string("module_name")
                    uiLoadingModel = uiLoadingCacheHandler.getByUiTraceId(id)
                    webViewTraces = com.instabug.apm.di.ServiceLocator.getWebViewTraceCacheHandler()?.retrieve(id)
                })
            }
        }.orEmpty()
    }
}

/** Screen-loading metrics in apm_ui_loading, one per UI trace, stages kept as one JSON object. */
class UiLoadingMetricCacheHandlerImpl : UiLoadingMetricCacheHandler {

    override fun insert(model: UiLoadingModel, uiTraceId: Long): Long = withDatabase("insert loading", -1L) {
        insert(UI_LOADING_TABLE_NAME, null, ContentValues().apply {
            put("ui_trace_id", uiTraceId)
            put("type", model.type)
            put("start_time_micros", model.startTimeStampMicro)
            put("duration_micros", model.durationInMicro)
            // Null stages are stored as an empty JSON object.
            put("stages", JSONObject(model.stages.orEmpty() as Map<*, *>).toString())
        }).also { if (it != -1L) model.id = it }
    }

    override fun removeAll() {
        withDatabase("remove all loading", 0) { delete(UI_LOADING_TABLE_NAME, null, null) }
    }

    override fun getByUiTraceId(uiTraceId: Long): UiLoadingModel? = withDatabase("read loading", null) {
        // Takes the newest row for the trace when several exist.
        rawQuery("SELECT * FROM $UI_LOADING_TABLE_NAME WHERE ui_trace_id = ? ORDER BY id DESC LIMIT 1", arrayOf(uiTraceId.toString()))?.use { c ->
            if (!c.moveToFirst()) return@use null
            UiLoadingModel().apply {
                id = c.long("id")
                type = c.string("type")
                startTimeStampMicro = c.long("start_time_micros")
                durationInMicro = c.long("duration_micros")
                // A NULL stages column reads as an empty map, and every stage value is read as a
                // long.
                stages = JSONObject(c.string("stages") ?: "{}").let { json -> json.keys().asSequence().associateWith { json.getLong(it) } }
            }
        }
    }
}
