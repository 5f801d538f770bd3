/*
 * Writes each event as its own row keyed by the fragment's id and reads them back in id order,
 * always through the singleton database manager. Failures are reported as non-fatals rather than
 * thrown.
 */
package com.instabug.apm.cache.handler.fragments

import android.content.ContentValues
import com.instabug.apm.cache.model.FragmentSpansEventCacheModel
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmFragmentSpansEntry.EVENTS_TABLE_NAME

/** The events (lifecycle stages) of fragment spans, in apm_fragment_span_events. */
internal class FragmentSpansEventsCacheHandlerImpl : FragmentSpansEventsCacheHandler {

    override fun saveEvents(events: List<FragmentSpansEvent>, fragmentId: Long) {
        runCatching {
            val database = DatabaseManager.getInstance().openDatabase()
            // Inserts are separate statements, so an exception part way through stops the loop and
            // keeps the rows already inserted; an empty list inserts nothing.
            events.forEach { event ->
                database.insert(EVENTS_TABLE_NAME, null, ContentValues().apply {
                    put("fragment_id", fragmentId)
                    put("name", event.name)
                    put("start_time", event.startTime)
                    put("duration", event.duration)
                })
            }
        }.onFailure { IBGDiagnostics.reportNonFatal(it, "APM fragment spans: couldn't save events") }
    }

    /**
     * Any failure is reported and gives an empty list, as does a null cursor.
     */
    override fun getEventsForFragment(fragmentId: Long): List<FragmentSpansEventCacheModel> = runCatching {
        DatabaseManager.getInstance().openDatabase()
            .rawQuery("SELECT id, name, start_time, duration FROM $EVENTS_TABLE_NAME WHERE fragment_id = ? ORDER BY id", arrayOf(fragmentId.toString()))
            ?.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Column indexes 0 to 3 follow the SELECT order: id, name, start time,
                        // duration.
                        add(FragmentSpansEventCacheModel(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), fragmentId))
                    }
                }
            }.orEmpty()
    }.getOrElse { IBGDiagnostics.reportNonFatal(it, "APM fragment spans: couldn't read events"); emptyList() }
}
