/*
 * Stores APM app flows and their key/value attributes in the SQLite tables "apm_flow" and
 * "apm_flow_attribute", opening the database through the DatabaseManager on every call. Updates to
 * flows are scoped to one app launch id and to active rows, meaning is_ended = 0, and ending,
 * background state, core session id and session migration all work on those active rows. Attribute
 * operations act only on the newest active flow with a given name, which is the one with the
 * highest id. Every public method catches any Throwable, logs it and reports a non-fatal through
 * reportAndLog, then returns a neutral value (0, -1, an empty list or nothing) instead of
 * throwing.
 */
package com.instabug.apm.appflow.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.appflow.model.AppFlowAttributeInsertionCacheModel
import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppFlowEntry
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * The two mappers turn insertion models into ContentValues for the insert calls, and the parser
 * turns the joined flow and attribute cursor from retrieve into a list of AppFlowCacheModel.
 */
internal class AppFlowCacheHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: Logger,
    private val appFlowContentValuesMapper: Mapper<AppFlowInsertionCacheModel, ContentValues>,
    private val attributeContentValuesMapper: Mapper<AppFlowAttributeInsertionCacheModel, ContentValues>,
    private val parser: Parser<Cursor?, List<AppFlowCacheModel>?>
) : AppFlowCacheHandler {

    /**
     * Writes the end reason and marks the flow ended, returning the number of rows updated. The
     * update has no LIMIT, so if several active rows share the name in this launch, all of them
     * are ended.
     */
    override fun endWithReason(
        name: String,
        reason: Int,
        appLaunchId: String
    ): Int = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            // The where clause tests is_ended = 0, so only rows not yet ended match. Calling this
            // again for the same name therefore returns 0.
            values.put("end_reason", reason)
            values.put("is_ended", true)
            update(
                "apm_flow",
                values,
                "apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(name, appLaunchId)
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "end app flow with reason")
        0
    }

    /**
     * Uses the same filter as endWithReason, but it stores the end time in microseconds instead of
     * a reason.
     */
    override fun end(name: String, timeMicro: Long, appLaunchId: String): Int = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            values.put("end_time_mu", timeMicro)
            values.put("is_ended", true)
            update(
                "apm_flow",
                values,
                "apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(name, appLaunchId)
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "end app flow with duration")
        0
    }

    /**
     * Tags every active flow of the launch with a reason but does not set is_ended.
     * endActiveFlowsWithEndReason can later end exactly the flows that still carry that reason.
     */
    override fun setActiveFlowsEndReason(
        reason: Int,
        isBackgroundFlagOverride: Boolean?,
        appLaunchId: String
    ): Int = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            values.put("end_reason", reason)
            // only override the is_background field if it is explicitly provided in this function
            isBackgroundFlagOverride?.let {
                values.put("is_background", it)
            }
            update(
                "apm_flow",
                values,
                "apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(appLaunchId)
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "set active app flows end reason")
        0
    }

    /**
     * Only rows whose flag differs from the requested value match, so the return counts real
     * changes. For example, with three active flows of which one is already in the background,
     * passing true returns 2. A row whose is_background is NULL does not match, because a
     * comparison with NULL yields NULL in SQL.
     */
    override fun setActiveFlowsBackgroundState(
        isBackground: Boolean,
        appLaunchId: String
    ): Int = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            values.put("is_background", isBackground)
            update(
                "apm_flow",
                values,
                "is_background != ? AND " +
                        "apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(isBackground.toSqlString(), appLaunchId)
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "set active flows background state")
        0
    }

    /**
     * The IS NULL condition means the first core session id written to a flow sticks. Later calls
     * leave it unchanged and return 0 for that flow.
     */
    override fun setActiveFlowsCoreSessionId(coreSessionId: String, appLaunchId: String): Int =
        try {
            getDatabaseWrapper().run {
                val values = ContentValues()
                values.put("first_core_session_id", coreSessionId)
                update(
                    "apm_flow",
                    values,
                    "first_core_session_id IS NULL AND " +
                            "apm_flow.app_launch_id = ? " +
                            "AND apm_flow.is_ended = 0",
                    arrayOf(appLaunchId)
                )
            }
        } catch (e: Throwable) {
            reportAndLog(e, "set active flows coreSessionId")
            0
        }

    /**
     * Moves all active flows of the launch to the new APM session id. Flows that have ended keep
     * their old session.
     */
    override fun migrateActiveFlows(newSession: String, appLaunchId: String): Int = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            values.put("apm_session_id", newSession)
            update(
                "apm_flow",
                values,
                "apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0",
                arrayOf(appLaunchId)
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "migrate app flows")
        0
    }

    /**
     * Ends the active flows whose end_reason equals the given code, which is passed as a string
     * argument. Active flows with a different or NULL reason stay active.
     */
    override fun endActiveFlowsWithEndReason(appLaunchId: String, endReason: Int): Int = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            values.put("is_ended", true)
            update(
                "apm_flow",
                values,
                "apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "AND end_reason = ?",
                arrayOf(appLaunchId, endReason.toString())
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "end abandoned active app flows")
        0
    }

    /**
     * Keeps the newest limit rows outside the given session, counting rows with no session as
     * outside, and deletes the older ones. Rows of the given session are never touched. For
     * example, with limit 2 and outside ids 1, 4, 7 and 9, the subquery keeps 9 and 7, so 1 and 4
     * are deleted and 2 is returned.
     */
    override fun trimByStoreLimitExcludingSession(sessionId: String, limit: Int) =
        try {
            getDatabaseWrapper().delete(
                "apm_flow",
                "(apm_session_id != ? OR apm_session_id IS NULL)  AND id NOT IN (" +
                        "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE (apm_session_id != ? OR apm_session_id IS NULL) " +
                        "ORDER BY id DESC " +
                        "LIMIT ?" +
                        ")",
                arrayOf(
                    sessionId,
                    sessionId,
                    limit.toString()
                )
            )
        } catch (e: Throwable) {
            reportAndLog(e, "trim app flows")
            0
        }

    /**
     * Works the same way as trimByStoreLimitExcludingSession but inside the given session. For
     * example, with limit 3 and session ids 2, 5, 6, 8 and 10, it deletes id 2 and returns 1.
     */
    override fun trimByRequestLimitForSession(sessionId: String, limit: Int) = try {
        getDatabaseWrapper().delete(
            "apm_flow",
            "apm_session_id = ? AND id NOT IN (" +
                    "SELECT id " +
                    "FROM apm_flow " +
                    "WHERE apm_session_id = ? " +
                    "ORDER BY id DESC " +
                    "LIMIT ?" +
                    ")",
            arrayOf(
                sessionId,
                sessionId,
                limit.toString()
            )
        )
    } catch (e: Throwable) {
        reportAndLog(e, "trim app flows")
        0
    }

    /**
     * Returns the new row id from the wrapper's insert, or -1 if it throws.
     */
    override fun insert(insertionModel: AppFlowInsertionCacheModel) = try {
        getDatabaseWrapper().insert(
            "apm_flow",
            null,
            appFlowContentValuesMapper.map(
                insertionModel
            )
        )
    } catch (e: Throwable) {
        reportAndLog(e, "insert new app flow")
        -1L
    }

    /**
     * Counts every flow in the session, ended or not. A null cursor or a cursor with no rows gives
     * 0, and use closes the cursor.
     */
    override fun getCount(sessionId: String) = try {
        getDatabaseWrapper()
            .rawQuery(
                "SELECT COUNT(*) FROM apm_flow WHERE apm_session_id = ?",
                arrayOf(
                    sessionId
                )
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            } ?: 0
    } catch (e: Throwable) {
        reportAndLog(e, "get app flows count")
        0
    }

    /**
     * The LEFT JOIN keeps flows that have no attributes, as one row with null key and value. A
     * flow with n attributes gives n rows, which the parser has to group. A null from the parser,
     * or a failure, becomes an empty list through orEmpty.
     */
    override fun retrieve(sessionId: String) = try {
        getDatabaseWrapper().rawQuery(
            "SELECT apm_flow.*, apm_flow_attribute.key, apm_flow_attribute.value " +
                    "FROM apm_flow " +
                    "LEFT JOIN apm_flow_attribute ON apm_flow_attribute.flow_id = apm_flow.id " +
                    "WHERE apm_flow.apm_session_id = ? " +
                    "ORDER BY apm_flow.id",// keeps the attribute rows of each flow adjacent
            arrayOf(sessionId)
        ).use(parser::parse)
    } catch (e: Throwable) {
        reportAndLog(e, "retrieve app flows")
        null
    }.orEmpty()

    /**
     * First looks up the newest active flow id with this name. If there is none, or the lookup
     * fails, it returns -1 and inserts nothing.
     */
    override fun addAttribute(name: String, key: String, value: String, appLaunchId: String) =
        getMostRecentActiveAppFLowId(name, appLaunchId)?.let { appFlowId ->
            try {
                getDatabaseWrapper().insert(
                    "apm_flow_attribute",
                    null,
                    attributeContentValuesMapper.map(
                        AppFlowAttributeInsertionCacheModel(
                            appFlowId,
                            key,
                            value
                        )
                    )
                )
            } catch (e: Throwable) {
                reportAndLog(e, "add app flow attribute")
                -1L
            }
        } ?: -1L

    /**
     * The LIMIT 1 subquery picks a single id, the newest active flow with this name, and all of
     * its rows with this key are deleted. Returns the number of rows deleted, which is 0 when no
     * active flow exists. The argument order name, appLaunchId, key matches the placeholders.
     */
    override fun removeAttribute(name: String, key: String, appLaunchId: String) = try {
        getDatabaseWrapper().delete(
            "apm_flow_attribute",
            "flow_id IN (" +
                    "SELECT id " +
                    "FROM apm_flow " +
                    "WHERE apm_flow.name = ? " +
                    "AND apm_flow.app_launch_id = ? " +
                    "AND apm_flow.is_ended = 0 " +
                    "ORDER BY id DESC " +
                    "LIMIT 1" +
                    ") " +
                    "AND key = ?",

            arrayOf(name, appLaunchId, key)
        )
    } catch (e: Throwable) {
        reportAndLog(e, "remove app flow attribute")
        0
    }

    /**
     * Sets the new value on every attribute row with this key under the newest active flow with
     * this name. Returns the number of rows changed.
     */
    override fun updateAttributeValue(
        name: String,
        key: String,
        newValue: String,
        appLaunchId: String
    ) = try {
        getDatabaseWrapper().run {
            val values = ContentValues()
            values.put("value", newValue)
            update(
                "apm_flow_attribute",
                values,
                "flow_id IN (" +
                        "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC " +
                        "LIMIT 1" +
                        ") " +
                        "AND key = ?",
                arrayOf(name, appLaunchId, key)
            )
        }
    } catch (e: Throwable) {
        reportAndLog(e, "update app flow attribute")
        0
    }

    /**
     * Counts the attributes of the newest active flow with this name in the launch, and returns 0
     * when no such flow exists.
     */
    override fun getAttributeCount(name: String, appLaunchId: String) = try {
        getDatabaseWrapper()
            .rawQuery(
                "SELECT COUNT(*) " +
                        "FROM apm_flow_attribute " +
                        "WHERE flow_id IN (" +
                        "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC " +
                        "LIMIT 1" +
                        ")",
                arrayOf(name, appLaunchId)
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            } ?: 0
    } catch (e: Throwable) {
        reportAndLog(e, "getting attribute count")
        0
    }

    /**
     * Runs the contract's DELETE_ALL statement. A failure is only logged and reported, because the
     * method returns nothing.
     */
    override fun clear() {
        try {
            getDatabaseWrapper().execSQL(
                ApmAppFlowEntry.DELETE_ALL
            )
        } catch (e: Throwable) {
            reportAndLog(e, "clear app flows")
        }
    }

    /**
     * Returns the given core session ids that still have an active flow in this launch, linked
     * through apm_session_table and limited to core session version "V3". Ids are added row by
     * row, so a failure partway through returns the ids collected so far.
     */
    override fun filterUnReadyCoreSessionIds(
        sessionIds: List<String>,
        launchId: String
    ): List<String> {
        val list = mutableListOf<String>()

        try {
            getDatabaseWrapper()
                .queryAndFillUnreadySessionIds(
                    list,
                    filterUnreadySessionsQueryStatement(sessionIds),
                    args = arrayOf(
                        *sessionIds.toTypedArray<String>(),
                        launchId,
                        // Only V3 core sessions are matched
                        "V3"
                    )
                )

        } catch (t: Throwable) {
            reportAndLog(t, "get unready core session ids")
        }

        return list
    }

    /**
     * Deletes flows that were never attached to an APM session and that either belong to another
     * launch or have already ended. Unattached active flows of the current launch are kept.
     */
    override fun dropDanglingFLowsExcludingAppLaunch(launchId: String) =
        try {
            getDatabaseWrapper().delete(
                "apm_flow",
                "apm_session_id IS NULL " +
                        "AND (" +
                        "app_launch_id != ? " +
                        "OR is_ended == 1" +
                        ")",
                arrayOf(launchId)
            )
        } catch (t: Throwable) {
            reportAndLog(t, "drop dangling flows")
            0
        }

    private fun getDatabaseWrapper(): SQLiteDatabaseWrapper = databaseManager.openDatabase()

    /**
     * DISTINCT makes a core session with several active flows appear only once.
     */
    private fun filterUnreadySessionsQueryStatement(sessionIds: List<String>) = "SELECT DISTINCT " +
            "apm_session_table.core_session_id FROM " +
            "apm_session_table" +
            " INNER JOIN apm_flow ON apm_flow.apm_session_id = apm_session_table.session_id" +
            " WHERE apm_session_table.core_session_id" +
            " IN ${sessionIds.joinToArgs()}" +
            " AND apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0" +
            " AND apm_session_table.core_session_version = ? "

    /**
     * Gives the id of the newest active flow with this name in the launch. It returns null when
     * there is no match, and also when the query or getColumnIndexOrThrow throws.
     */
    private fun getMostRecentActiveAppFLowId(name: String, appLaunchId: String) = try {
        getDatabaseWrapper()
            .rawQuery(
                "SELECT id " +
                        "FROM apm_flow " +
                        "WHERE apm_flow.name = ? " +
                        "AND apm_flow.app_launch_id = ? " +
                        "AND apm_flow.is_ended = 0 " +
                        "ORDER BY id DESC " +
                        "LIMIT 1",
                arrayOf(name, appLaunchId)
            )?.use { cursor -> if (cursor.moveToFirst()) cursor.getLong(cursor.getColumnIndexOrThrow("id")) else null }
    } catch (e: Throwable) {
        reportAndLog(e, "get app flow by name")
        null
    }

    /**
     * Reads column 0 of each row into the caller's list. use closes the cursor even if reading
     * fails partway through.
     */
    private fun SQLiteDatabaseWrapper.queryAndFillUnreadySessionIds(
        list: MutableList<String>,
        query: String,
        args: Array<String>?
    ) = rawQuery(query, args)?.apply {
        use {
            if (moveToFirst()) {
                do {
                    list.add(getString(0))
                } while (moveToNext())
            }
        }
    }

    /**
     * For example, "trim app flows" produces the message "APM app flow database error : trim app
     * flows". The same message is sent both to the logger and to the non-fatal report.
     */
    private fun reportAndLog(throwable: Throwable?, msg: String?) {
        val message = "APM app flow database error ".plus(msg?.let { ": $msg" })
        logger.logSDKErrorProtected(
            message,
            throwable
        )
        IBGDiagnostics.reportNonFatal(throwable, message)
    }

    /**
     * SQLite stores these flags as integers, so string selection arguments compare against "1" and
     * "0".
     */
    private fun Boolean.toSqlString() = if (this) "1" else "0"

    companion object
}
