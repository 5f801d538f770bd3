package com.instabug.commons.session

import com.instabug.commons.models.Incident

/**
 * Abstraction class for hiding crash session caching logic
 */
internal interface SessionIncidentCachingHandler {

    /**
     * stores a relation between session and crash
     *
     * @param sessionIncident session that the crash occurred on
     */
    fun store(sessionIncident: SessionIncident)

    /**
     * queries database for cached incidents of sessions
     *
     * @param sessionsIds IDs of sessions containing incidents
     * @return list of incidents belonging to sessions
     */
    fun queryIncidentsBySessionsIds(sessionsIds: List<String>): List<SessionIncident>

    /**
     * deletes incidents of sessions
     *
     * @param sessionsIds IDs of sessions
     */
    fun deleteIncidentsBySessionsIds(sessionsIds: List<String>)

    /**
     * generates a new cache for incidents by keeping only the specified number of incidents
     * and automatically remove the rest exceeding the provided limit
     *
     * @param sessionId ID of the session owning the incidents
     * @param incidentType type of incident
     * @param limit number of allowed incidents to keep
     */
    fun trim(sessionId: String, incidentType: Incident.Type, limit: Int)

    /**
     * updates validation status of sessions attached to an incident
     *
     * @param sessionId ID of the session attached to the incident
     * @param incidentId ID of an incident
     * @param incidentType type of an incident
     * @param status new validation status
     */
    fun updateValidationStatus(
        sessionId: String,
        incidentId: String?,
        incidentType: Incident.Type,
        status: Int,
    )
}
