/*
 * link records an incident against the running session and does nothing when no session runs.
 * weakLink records a pending link with no incident id for a given session, and validateWeakLink
 * later fills it in with status 1.
 */
package com.instabug.commons.session

import com.instabug.commons.models.Incident
import com.instabug.library.core.InstabugCore

/** Links incidents to the running session through the [SessionIncidentCachingHandler]. */
internal class DefaultSessionLinker(private val cachingHandler: SessionIncidentCachingHandler) : SessionLinker {

    override fun link(incident: Incident, validationStatus: Int) {
        val sessionId = InstabugCore.getRunningSession()?.id ?: return
        cachingHandler.store(SessionIncident(sessionId, incident.metadata.uuid, incident.type, validationStatus))
        // Trimming right after each store keeps the stored links for this session and type bounded
        // through INCIDENTS_LIMIT.
        cachingHandler.trim(sessionId, incident.type, INCIDENTS_LIMIT)
    }

    override fun weakLink(sessionId: String, type: Incident.Type) {
        cachingHandler.store(SessionIncident(sessionId, null, type))
    }

    override fun validateWeakLink(sessionId: String, incidentId: String?, incidentType: Incident.Type) {
        cachingHandler.updateValidationStatus(sessionId, incidentId, incidentType, 1)
    }

    /** A session's data is ready once none of its incident links waits for validation. */
    override fun inspectDataReadiness(sessionIds: List<String>): Map<String, Boolean> {
        val incidents = cachingHandler.queryIncidentsBySessionsIds(sessionIds).groupBy { it.sessionId }
        // A session with no links counts as ready because all on an empty list is true. For
        // example, ids a and b with one unvalidated link in a give a=false and b=true.
        return sessionIds.associateWith { id -> incidents[id].orEmpty().all { it.isValidated } }
    }

    private companion object {
        const val INCIDENTS_LIMIT = 100
    }
}
