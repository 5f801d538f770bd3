/*
 * Maps Bug objects to rows of the bugs table, and their attachments to rows of the attachments
 * table, through IBGDbManager. insert writes the bug row and then one row per attachment keyed by
 * the bug's id. Reads split reports into normal ones, which have no internal experience id, and
 * proactive ones whose backend id has been filled in. delete removes both kinds of rows. Each
 * BugTable column is a pair of its name and a flag that put and IBGWhereArg receive.
 */
package com.instabug.bug.cache

import android.content.Context
import com.instabug.bug.model.Bug
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGCursor
import com.instabug.library.internal.storage.cache.dbv2.IBGDbContract.BugEntry
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray

/**
 * Keeps the bug reports waiting for upload in bugs_table, and their attachments in
 * [BugAttachmentEntry.TABLE_NAME]. Proactive reports (those of a frustrating experience) are
 * held back until the backend's id of their experience is known.
 */
object BugReportsDbHelper {

    /**
     * Used by update and delete to match one report by its id.
     */
    private const val ID_WHERE = "id = ?"
    /**
     * A getter, so each use asks IBGDbManager for its instance again.
     */
    private val db get() = IBGDbManager.getInstance()

    @JvmStatic
    fun insert(bug: Bug): Long {
        val values = IBGContentValues().apply {
            put(BugTable.COLUMN_ID, bug.id)
            put(BugTable.COLUMN_MESSAGE, bug.message)
            put(BugTable.COLUMN_TYPE, bug.type)
            put(BugTable.COLUMN_BUG_STATE, bug.bugState.name)
            put(BugTable.COLUMN_TEMPORARY_SERVER_TOKEN, bug.temporaryServerToken)
            put(BugTable.COLUMN_VIEW_HIERARCHY, bug.viewHierarchy)
            put(BugTable.COLUMN_STATE, bug.state?.toJson())
            put(BugTable.COLUMN_CONNECTION_ERROR, bug.connectionError)
            // Consents are stored as one JSON array string, which toBug parses back into a list.
            // Null stays null.
            put(BugTable.COLUMN_ACTIONABLE_CONSENT, bug.actionableConsents?.let { JSONArray(it).toString() })
            // Stored as text and read back with getLong in toBug. A null internal id keeps the
            // report among the normal ones.
            put(BugTable.COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID, bug.frustratingExperienceInternalId?.toString())
            put(BugTable.COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID, bug.frustratingExperienceExternalId)
        }
        // The returned row id is the one from the bug insert. The attachment inserts that follow
        // don't change it.
        val row = db.insert(BugEntry.TABLE_NAME, null, values)
        bug.attachments.forEach { insertAttachment(bug.id, it) }
        return row
    }

    @JvmStatic
    fun insertAttachment(bugId: String?, attachment: Attachment) {
        val values = IBGContentValues().apply {
            // This bug id is what retrieveAttachments and delete match attachment rows by.
            put(BugAttachmentEntry.COLUMN_BUG_ID, bugId, false)
            put(BugAttachmentEntry.COLUMN_NAME, attachment.name, false)
            put(BugAttachmentEntry.COLUMN_LOCAL_PATH, attachment.localPath, true)
            put(BugAttachmentEntry.COLUMN_TYPE, attachment.type?.name, false)
        }
        db.insert(BugAttachmentEntry.TABLE_NAME, null, values)
    }

    @JvmStatic
    fun update(id: String, values: IBGContentValues) {
        // Touches only the bugs table. Attachment rows stay as they are.
        db.update(BugEntry.TABLE_NAME, values, ID_WHERE, listOf(IBGWhereArg(id, true)))
    }

    /** Does nothing for a bug without an id. */
    @JvmStatic
    fun updateConnectionError(id: String?, connectionError: String) {
        id ?: return
        update(id, IBGContentValues().apply { put(BugTable.COLUMN_CONNECTION_ERROR, connectionError) })
    }

    /** Whether a stored report of that experience took the backend's id. */
    @JvmStatic
    fun updateFrustratingExperienceExternalId(internalId: Long, externalId: String): Boolean {
        val values = IBGContentValues().apply { put(BugTable.COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID, externalId) }
        val where = "${BugTable.COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID.first} = ?"
        // Example: if two stored reports belong to experience 7, both get the external id and the
        // call returns true. If no row matches, it returns false.
        return db.update(BugEntry.TABLE_NAME, values, where, listOf(IBGWhereArg(internalId.toString(), false))) > 0
    }

    @JvmStatic
    fun retrieveNormalBugs(context: Context): List<Bug> =
        retrieve("${BugTable.COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID.first} IS NULL")

    /**
     * A report of an experience stays out of both lists until
     * updateFrustratingExperienceExternalId has given it the backend id.
     */
    @JvmStatic
    fun retrieveProactiveReportingBugs(context: Context): List<Bug> = retrieve(
        "${BugTable.COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID.first} IS NOT NULL AND " +
                "${BugTable.COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID.first} IS NOT NULL"
    )

    /** Deletes the bug's row and its attachments' rows. */
    @JvmStatic
    fun delete(id: String) {
        db.delete(BugEntry.TABLE_NAME, ID_WHERE, listOf(IBGWhereArg(id, true)))
        db.delete(BugAttachmentEntry.TABLE_NAME, "${BugAttachmentEntry.COLUMN_BUG_ID} = ?", listOf(IBGWhereArg(id, false)))
    }

    /**
     * Any exception while querying or mapping rows is logged, and the call returns an empty list.
     * This includes exceptions from the attachment reads and the valueOf calls inside toBug.
     */
    private fun retrieve(selection: String): List<Bug> = try {
        // The sequence ends at the first null, which comes when moveToNext returns false. use
        // closes the cursor afterwards.
        db.query(BugEntry.TABLE_NAME, null, selection, null, null, null, null, null).use { cursor ->
            generateSequence { cursor.takeIf { it.moveToNext() }?.toBug() }.toList()
        }
    } catch (e: Exception) {
        InstabugSDKLogger.e("IBG-BR", "Couldn't read the stored bugs", e)
        emptyList()
    }

    private fun IBGCursor.toBug() = Bug(getString(BugTable.COLUMN_ID.first)).also { bug ->
        bug.message = getString(BugTable.COLUMN_MESSAGE.first)
        bug.type = getString(BugTable.COLUMN_TYPE.first)
        // A null state column reads as READY_TO_BE_SENT. A name that isn't a BugState makes
        // valueOf throw.
        bug.bugState = Bug.BugState.valueOf(getString(BugTable.COLUMN_BUG_STATE.first) ?: Bug.BugState.READY_TO_BE_SENT.name)
        bug.temporaryServerToken = getString(BugTable.COLUMN_TEMPORARY_SERVER_TOKEN.first)
        bug.viewHierarchy = getString(BugTable.COLUMN_VIEW_HIERARCHY.first)
        bug.state = getString(BugTable.COLUMN_STATE.first)?.let { json -> State().apply { fromJson(json) } }
        bug.connectionError = getString(BugTable.COLUMN_CONNECTION_ERROR.first)
        bug.actionableConsents = getString(BugTable.COLUMN_ACTIONABLE_CONSENT.first)
            ?.let { json -> JSONArray(json).let { array -> List(array.length()) { array.getString(it) } } }
        // The id is read through its column index with an isNull check, so a null column stays
        // null instead of becoming 0 through getLong.
        val internalId = getColumnIndexOrThrow(BugTable.COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID.first)
        bug.frustratingExperienceInternalId = if (isNull(internalId)) null else getLong(internalId)
        bug.frustratingExperienceExternalId = getString(BugTable.COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID.first)
        bug.attachments = retrieveAttachments(bug.id)
    }

    /**
     * A null bug id is matched as an empty string.
     */
    private fun retrieveAttachments(bugId: String?): MutableList<Attachment> =
        db.query(
            BugAttachmentEntry.TABLE_NAME, null, "${BugAttachmentEntry.COLUMN_BUG_ID} = ?",
            listOf(IBGWhereArg(bugId ?: "", false)), null, null, null, null
        ).use { cursor ->
            generateSequence {
                cursor.takeIf { it.moveToNext() }?.run {
                    // A null type stays null. An unknown type name makes valueOf throw.
                    Attachment(
                        getString(BugAttachmentEntry.COLUMN_NAME), getString(BugAttachmentEntry.COLUMN_LOCAL_PATH),
                        getString(BugAttachmentEntry.COLUMN_TYPE)?.let(Attachment.Type::valueOf)
                    )
                }
            }.toMutableList()
        }

    /**
     * Splits a column pair into its name and the flag that the three-argument put takes.
     */
    private fun IBGContentValues.put(column: Pair<String, Boolean>, value: String?) = put(column.first, value, column.second)
}

/** The attachments of the stored bug reports. */
object BugAttachmentEntry {
    const val TABLE_NAME = "bug_attachments_table"
    const val COLUMN_BUG_ID = "bug_id"
    const val COLUMN_NAME = "name"
    const val COLUMN_LOCAL_PATH = "local_path"
    const val COLUMN_TYPE = "type"

    /**
     * IF NOT EXISTS makes running this again harmless.
     */
    const val CREATE_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ( $COLUMN_BUG_ID TEXT, $COLUMN_NAME TEXT, " +
            "$COLUMN_LOCAL_PATH TEXT, $COLUMN_TYPE TEXT )"
}
