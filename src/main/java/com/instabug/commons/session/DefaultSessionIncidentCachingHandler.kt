/*
 * Stores, reads, trims, updates and deletes the session-incident links in the local database for
 * the session linker. The database manager instance is looked up again on each access, and every
 * value is put in as a string. Queries by session ids build an IN clause from the id list and bind
 * the ids as arguments. Incident types are stored by enum name and read back with valueOf, so
 * renaming an Incident.Type constant breaks reading older rows.
 */
package com.instabug.commons.session

import com.instabug.commons.models.Incident
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues
import com.instabug.library.internal.storage.cache.dbv2.IBGDbContract.SessionIncidentEntry
import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.internal.storage.cache.dbv2.IBGWhereArg
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs

/** Keeps the session/incident links in the `session_incident` table. */
internal class DefaultSessionIncidentCachingHandler : SessionIncidentCachingHandler {
    private val db get() = IBGDbManager.getInstance()

    private fun List<String>.args() = map { IBGWhereArg(it, false) }

    override fun store(sessionIncident: SessionIncident) {
        val values = IBGContentValues().apply {
            // The type's enum name is what queryIncidentsBySessionsIds later parses back, so it
            // must match an Incident.Type constant.
            put(SessionIncidentEntry.COLUMN_ID, sessionIncident.id.toString(), false)
            put(SessionIncidentEntry.COLUMN_SESSION_ID, sessionIncident.sessionId, false)
            put(SessionIncidentEntry.COLUMN_INCIDENT_ID, sessionIncident.incidentId, false)
            put(SessionIncidentEntry.COLUMN_INCIDENT_TYPE, sessionIncident.incidentType.name, false)
            put(SessionIncidentEntry.COLUMN_VALIDATION_STATUS, sessionIncident.validationStatus.toString(), false)
        }
        db.insert(SessionIncidentEntry.TABLE_NAME, null, values)
    }

    /**
     * Walks the cursor with a sequence that ends when moveToNext fails. The use block closes the
     * cursor only after toList has read every row.
     */
    override fun queryIncidentsBySessionsIds(sessionsIds: List<String>): List<SessionIncident> =
        db.query(
            SessionIncidentEntry.TABLE_NAME, null,
            "${SessionIncidentEntry.COLUMN_SESSION_ID} IN ${sessionsIds.joinToArgs()}", sessionsIds.args(),
            null, null, null, null
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                SessionIncident(
                    sessionId = it.getString(SessionIncidentEntry.COLUMN_SESSION_ID).orEmpty(),
                    incidentId = it.getString(SessionIncidentEntry.COLUMN_INCIDENT_ID),
                    incidentType = Incident.Type.valueOf(it.getString(SessionIncidentEntry.COLUMN_INCIDENT_TYPE)!!),
                    validationStatus = it.getLong(SessionIncidentEntry.COLUMN_VALIDATION_STATUS).toInt(),
                    id = it.getLong(SessionIncidentEntry.COLUMN_ID)
                )
            }.toList()
        }

    override fun deleteIncidentsBySessionsIds(sessionsIds: List<String>) {
        db.delete(SessionIncidentEntry.TABLE_NAME, "${SessionIncidentEntry.COLUMN_SESSION_ID} IN ${sessionsIds.joinToArgs()}", sessionsIds.args())
    }

    override fun trim(sessionId: String, incidentType: Incident.Type, limit: Int) {
        // Binds the session id, the type name, -1 and the limit into TRIM_WHERE_CLAUSE in that
        // order, so the clause's placeholders must follow it.
        db.delete(
            SessionIncidentEntry.TABLE_NAME, SessionIncidentEntry.TRIM_WHERE_CLAUSE,
            listOf(sessionId, incidentType.name, "-1", limit.toString()).args()
        )
    }

    override fun updateValidationStatus(sessionId: String, incidentId: String?, incidentType: Incident.Type, status: Int) {
        val values = IBGContentValues().apply {
            put(SessionIncidentEntry.COLUMN_INCIDENT_ID, incidentId, false)
            put(SessionIncidentEntry.COLUMN_VALIDATION_STATUS, status.toString(), false)
        }
        // Only rows still at status 0 for this session and type change. Each gets the given
        // incident id and status, so two pending rows would both receive the same incident id.
        db.update(
            SessionIncidentEntry.TABLE_NAME, values,
            "${SessionIncidentEntry.COLUMN_SESSION_ID} = ? AND ${SessionIncidentEntry.COLUMN_INCIDENT_TYPE} = ? AND ${SessionIncidentEntry.COLUMN_VALIDATION_STATUS} = 0",
            listOf(sessionId, incidentType.name).args()
        )
    }
}
