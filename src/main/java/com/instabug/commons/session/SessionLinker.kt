package com.instabug.commons.session

import com.instabug.commons.models.Incident

/**
 * Abstraction class for introducing caching and retrieval logic of crash session information
 */
interface SessionLinker {

    /**
     * caches relation between session and crash
     *
     * @param incident the crash occurred in a session
     * @param validationStatus validation status of the link
     */
    fun link(incident: Incident, validationStatus: Int)

    /**
     * caches relation in weak mode between session and crash
     *
     * @param sessionId session ID containing the crash
     */
    fun weakLink(sessionId: String, type: Incident.Type)

    /**
     * validates a weak relation between session and crash
     *
     * @param sessionId session ID containing the crash
     * @param incidentId ID of the crash
     * @param incidentType type of the crash
     */
    fun validateWeakLink(
        sessionId: String,
        incidentId: String?,
        incidentType: Incident.Type,
    )

    /**
     * checks incidents linked to sessions to verify the readiness of sessions diagnostics data
     *
     * @param sessionIds list of session IDs
     */
    fun inspectDataReadiness(sessionIds: List<String>): Map<String, Boolean>
}
