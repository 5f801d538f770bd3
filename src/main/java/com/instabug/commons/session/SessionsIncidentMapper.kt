/*
 * Converts stored session-incident links into per-session IBGSessionData payloads.
 * incidentsToSessionsData groups links by session, then each session's links by incident type,
 * maps each type to its short request key, keeps the non-null incident IDs and builds a JSON
 * object of key to ID array, wrapped under "cd". complementSessionsMap then gives any requested
 * session without links an empty "cd" object.
 */
package com.instabug.commons.session

import com.instabug.commons.models.Incident
import com.instabug.library.model.v3Session.IBGSessionData
import org.json.JSONArray
import org.json.JSONObject

internal fun complementSessionsMap(
    linkedSessions: Map<String, IBGSessionData>,
    fullSessions: List<String>,
): Map<String, IBGSessionData> {
    // Example: fullSessions [a, b] with linked keys {a} yields b mapped to an empty JSONObject and
    // a keeping its linked data.
    val missingSessionIds = fullSessions - linkedSessions.keys
    return missingSessionIds.associateWith {
        IBGSessionData("cd", JSONObject())
    } + linkedSessions
}

private fun constructCrashesJsonObject(incidents: Map<String, List<String>>): JSONObject {
    val jsonObject = JSONObject()
    incidents.forEach {
        // A type whose links all had null IDs ends up with an empty list and is left out, so {"f":
        // [], "nf": ["x"]} becomes {"nf": ["x"]}.
        it.value.takeIf { value -> value.isNotEmpty() }?.let { values ->
            JSONArray(values).apply {
                jsonObject.put(it.key, this)
            }
        }
    }
    return jsonObject
}

internal fun extractSessionData(incidents: List<SessionIncident>): IBGSessionData {
    return incidents
        .groupByIncidentsType()
        .mapValuesToIncidentsIds()
        .toSessionData()
}

private fun List<SessionIncident>.groupByIncidentsType(): Map<String, List<SessionIncident>> {
    return groupBy { sessionIncident ->
        sessionIncident.incidentType
    }.mapKeys { incidentToRequestKey(it.key) }
}

internal fun groupIncidentsBySessionsIds(incidents: List<SessionIncident>): Map<String, List<SessionIncident>> {
    return incidents.groupBy { sessionIncident ->
        sessionIncident.sessionId
    }
}

private fun incidentToRequestKey(incidentType: Incident.Type): String {
    return when (incidentType) {
        Incident.Type.ANR -> "anr"
        Incident.Type.BG_ANR -> "bg_anr"
        Incident.Type.FatalHang -> "fh"
        Incident.Type.FatalCrash -> "f"
        Incident.Type.NonFatalCrash -> "nf"
        Incident.Type.NDKCrash -> "ndkc"
        Incident.Type.Termination -> "ats"
    }
}

internal fun incidentsToSessionsData(incidents: List<SessionIncident>): Map<String, IBGSessionData> =
    groupIncidentsBySessionsIds(incidents).mapValues {
        extractSessionData(it.value)
    }

@Suppress("UNCHECKED_CAST")
private fun Map<String, List<SessionIncident>>.mapValuesToIncidentsIds(): Map<String, List<String>> =
    mapValues { entry ->
        entry.value.map { it.incidentId }.filterNotNull()
    }

@Suppress("UNCHECKED_CAST")
private fun Map<String, List<String>>.toSessionData(): IBGSessionData =
    constructCrashesJsonObject(this)
        .run {
            IBGSessionData("cd", this)
        }
