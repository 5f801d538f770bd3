package com.instabug.commons.session

import com.instabug.commons.models.Incident

/**
 * Session incident entity responsible for holding the mapping between a session and a crash
 */
internal data class SessionIncident(
    val sessionId: String,
    val incidentId: String?,
    val incidentType: Incident.Type,
    val validationStatus: Int = 0,
    val id: Long = System.currentTimeMillis(),
) {
    val isValidated get() = validationStatus > 0
}
