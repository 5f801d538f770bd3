/*
 * Stores fatal hangs as database rows and reads them back as FatalHang objects. insert writes a
 * row, links the hang to the session, and then trims the table. To trim, it lists the rows through
 * retrieveAll in ascending id order and deletes all but the last storeLimit of them, one at a
 * time, through delete. deleteAll clears the table. The implementation never reads its context
 * parameters.
 */
package com.instabug.fatalhangs.cache

import android.content.Context
import com.instabug.commons.models.IncidentMetadata
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGDbContract.FatalHangEntry
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.model.State

interface FatalHangsCacheManager {
    fun insert(fatalHang: FatalHang, context: Context?)
    fun retrieveAll(context: Context?): List<FatalHang>
    fun delete(id: String)
    fun deleteAll(context: Context?)
}

/** Keeps fatal hangs in `fatal_hangs_table`, the oldest dropped beyond the store limit. */
class FatalHangsCacheManagerImpl : FatalHangsCacheManager {
    /**
     * The manager is looked up from the singleton on each use rather than kept in a field.
     */
    private val db get() = IBGDbManager.getInstance()

    override fun insert(fatalHang: FatalHang, context: Context?) {
        db.insert(FatalHangEntry.TABLE_NAME, null, IBGContentValues().apply {
            put(FatalHangEntry.COLUMN_ID, fatalHang.id, false)
            put(FatalHangEntry.COLUMN_MESSAGE, fatalHang.message, false)
            // Each new row starts in the ready-to-be-sent state. retrieveAll does not read this
            // column back.
            put(FatalHangEntry.COLUMN_FATAL_HANG_STATE, "READY_TO_BE_SENT", false)
            put(FatalHangEntry.COLUMN_STATE, fatalHang.state?.toJson(), true)
            put(FatalHangEntry.COLUMN_MAIN_THREAD_DETAIL, fatalHang.mainThreadData, true)
            put(FatalHangEntry.COLUMN_THREADS_DETAILS, fatalHang.threadsData, true)
            put(FatalHangEntry.COLUMN_LAST_ACTIVITY, fatalHang.lastActivity, false)
            put(FatalHangEntry.COLUMN_UUID, fatalHang.metadata.uuid, false)
        })
        // Linking runs after the row is written and before trimming, so even a hang that is
        // trimmed right away has been linked.
        FatalHangsServiceLocator.sessionLinker.link(fatalHang, 1)
        // dropLast(n) leaves the list minus its last n items, and those remaining rows are
        // deleted. With 7 rows and a limit of 5, the first 2 rows (lowest ids) are deleted. With 5
        // or fewer rows, nothing is deleted.
        retrieveAll(context).dropLast(FatalHangsServiceLocator.storeLimit).forEach { delete(it.id) }
    }

    /**
     * use closes the cursor even if mapping throws, and toList drains the lazy sequence before the
     * cursor is closed.
     */
    override fun retrieveAll(context: Context?): List<FatalHang> =
        db.query(FatalHangEntry.TABLE_NAME, null, null, null, null, null, "${FatalHangEntry.COLUMN_ID} ASC", null).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // A null id or message becomes an empty string. A null state column gives a null
                // state; otherwise a new State is filled from the stored JSON.
                FatalHang(
                    it.getString(FatalHangEntry.COLUMN_ID).orEmpty(), it.getString(FatalHangEntry.COLUMN_MESSAGE).orEmpty(),
                    it.getString(FatalHangEntry.COLUMN_MAIN_THREAD_DETAIL), it.getString(FatalHangEntry.COLUMN_THREADS_DETAILS),
                    it.getString(FatalHangEntry.COLUMN_LAST_ACTIVITY),
                    it.getString(FatalHangEntry.COLUMN_STATE)?.let { json -> State().apply { fromJson(json) } },
                    IncidentMetadata(it.getString(FatalHangEntry.COLUMN_UUID))
                )
            }.toList()
        }

    override fun delete(id: String) {
        // Only an exact id match is deleted, so an unknown id deletes nothing.
        db.delete(FatalHangEntry.TABLE_NAME, "${FatalHangEntry.COLUMN_ID} = ?", listOf(IBGWhereArg(id, false)))
    }

    override fun deleteAll(context: Context?) {
        db.delete(FatalHangEntry.TABLE_NAME, null, null)
    }
}
