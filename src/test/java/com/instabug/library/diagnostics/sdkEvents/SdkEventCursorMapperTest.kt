/*
 * Checks that SdkEventCursorMapper turns SQLite query cursors into SdkEvent lists, using an
 * in-memory database under Robolectric: a query with no rows maps to null rather than to an empty
 * list, and two inserted rows map to two events in query order.
 */
package com.instabug.library.diagnostics.sdkEvents

import android.database.sqlite.SQLiteDatabase
import com.instabug.library.diagnostics.sdkEvents.mappers.SdkEventCursorMapper
import com.instabug.library.diagnostics.sdkEvents.models.SdkEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkEventCursorMapperTest {

    @Test
    fun mapsRowsOfSQLiteAndNoRowsToNull() {
        // SQLiteDatabase.create(null) opens an in-memory database, so each run starts with no
        // tables and leaves no file behind.
        val db = SQLiteDatabase.create(null)
        db.execSQL("create table sdk_events(key text, count integer)")
        val mapper = SdkEventCursorMapper()
        assertNull(mapper.toEventList(db.rawQuery("select * from sdk_events", null)))

        db.execSQL("insert into sdk_events values(?, ?)", arrayOf("a", 2))
        db.execSQL("insert into sdk_events values(?, ?)", arrayOf("b", 5))
        // The order by key fixes the expected list order: "a" first, then "b".
        val events = mapper.toEventList(db.rawQuery("select * from sdk_events order by key", null))
        assertEquals(listOf(SdkEvent("a", 2), SdkEvent("b", 5)), events)
    }
}
