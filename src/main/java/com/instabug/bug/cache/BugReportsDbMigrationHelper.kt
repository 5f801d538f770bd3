/*
 * Reads the normal reports, plus the proactive ones that already have a backend id. For each, it
 * writes three of its columns back through BugReportsDbHelper.update, so their values pass through
 * put again with each column's flag.
 */
package com.instabug.bug.cache

import android.content.Context
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues

/** After an SDK update, writes the stored bugs' encrypted columns again through the current encryption. */
object BugReportsDbMigrationHelper {

    fun migrateToEncrypted(context: Context) {
        (BugReportsDbHelper.retrieveNormalBugs(context) + BugReportsDbHelper.retrieveProactiveReportingBugs(context))
            .forEach { bug ->
                val id = bug.id ?: return@forEach
                // Reports without an id were skipped just above, because update matches rows by
                // id.
                val values = IBGContentValues()
                listOf(
                    BugTable.COLUMN_TEMPORARY_SERVER_TOKEN to bug.temporaryServerToken,
                    BugTable.COLUMN_TYPE to bug.type,
                    BugTable.COLUMN_VIEW_HIERARCHY to bug.viewHierarchy
                ).forEach { (column, value) -> values.put(column.first, value, column.second) }
                // Only these three columns are rewritten; the others keep what they hold.
                BugReportsDbHelper.update(id, values)
            }
    }
}
