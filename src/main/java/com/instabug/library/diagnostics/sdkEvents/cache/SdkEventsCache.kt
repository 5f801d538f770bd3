package com.instabug.library.diagnostics.sdkEvents.cache

import com.instabug.library.diagnostics.sdkEvents.mappers.SdkEventCursorMapper
import com.instabug.library.diagnostics.sdkEvents.models.SdkEvent
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg

/** The SDK events counted and not yet sent, in the diagnostics table. */
internal object SdkEventsCache {

    const val TABLE = "sdk_events"
    const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE (key TEXT PRIMARY KEY NOT NULL, count INTEGER NOT NULL)"

    private val db get() = runCatching { IBGDbManager.getInstance() }.getOrNull()

    fun increment(key: String, count: Int) {
        val db = db ?: return
        // one statement, so no reader sees the new key with a zero count
        db.execSQL(
            "INSERT INTO $TABLE (key, count) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET count = count + excluded.count",
            arrayOf(key, count.toString())
        )
    }

    fun retrieve(): List<SdkEvent> =
        SdkEventCursorMapper().toEventList(db?.query(TABLE, null, null, null, null, null, null, null)).orEmpty()

    /** Takes the sent counts off, keeping what was counted meanwhile. */
    fun subtract(events: List<SdkEvent>) {
        val db = db ?: return
        events.forEach { db.execSQL("UPDATE $TABLE SET count = count - ? WHERE key = ?", arrayOf(it.count.toString(), it.key)) }
        db.delete(TABLE, "count <= ?", listOf(IBGWhereArg("0", false)))
    }
}
