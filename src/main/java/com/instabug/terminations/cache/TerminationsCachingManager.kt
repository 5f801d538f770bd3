/*
 * Stores terminations as rows in the app-terminations table, reads them back in ascending id
 * order, and deletes each row together with its files on disk. insert trims the table to the limit
 * right after writing. deleteAll uses the same per-row delete, so each termination's files go with
 * its row.
 */
package com.instabug.terminations.cache

import android.content.Context
import android.net.Uri
import com.instabug.commons.models.IncidentMetadata
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGDbContract.AppTerminationEntry
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.terminations.model.Termination

/** Keeps terminations in `terminations_table` (the state as a file Uri), the oldest dropped beyond [limit]. */
internal class TerminationsCachingManager(private val limit: Int = 100) {
    private val db get() = IBGDbManager.getInstance()

    fun insert(ctx: Context, termination: Termination) {
        db.insert(AppTerminationEntry.TABLE_NAME, null, IBGContentValues().apply {
            put(AppTerminationEntry.COLUMN_ID, termination.id.toString(), false)
            put(AppTerminationEntry.COLUMN_TERMINATION_STATE, termination.incidentState.toString(), false)
            put(AppTerminationEntry.COLUMN_STATE, termination.stateUri?.toString(), false)
            put(AppTerminationEntry.COLUMN_UUID, termination.metadata.uuid, false)
        })
        // dropLast keeps the last limit rows, those with the largest ids, and deletes the earlier
        // ones. Example: with limit 100 and 101 rows after an insert, the row with the smallest id
        // is deleted.
        retrieve().dropLast(limit).forEach { delete(ctx, it) }
    }

    fun retrieve(): List<Termination> =
        db.query(AppTerminationEntry.TABLE_NAME, null, null, null, null, null, "${AppTerminationEntry.COLUMN_ID} ASC", null).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // toList consumes the sequence inside use, before the cursor is closed.
                Termination.Factory(it.getLong(AppTerminationEntry.COLUMN_ID), IncidentMetadata(it.getString(AppTerminationEntry.COLUMN_UUID))) { t ->
                    t.stateUri = it.getString(AppTerminationEntry.COLUMN_STATE)?.let(Uri::parse)
                    // A missing or non-numeric termination state is read as 1.
                    t.incidentState = it.getString(AppTerminationEntry.COLUMN_TERMINATION_STATE)?.toIntOrNull() ?: 1
                }
            }.toList()
        }

    /** Deletes the termination's row and its files. */
    fun delete(ctx: Context, termination: Termination) {
        db.delete(AppTerminationEntry.TABLE_NAME, "${AppTerminationEntry.COLUMN_ID} = ?", listOf(IBGWhereArg(termination.id.toString(), false)))
        termination.getSavingDirOnDisk(ctx).deleteRecursively()
    }

    fun deleteAll(ctx: Context) = retrieve().forEach { delete(ctx, it) }
}
