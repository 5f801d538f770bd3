/*
 * Builds CrashMetadata from crash and ANR records by parsing their stored JSON text for an "error"
 * object and reading its fields. Both paths take the id and the rate-limit flag from the temporary
 * server token. Both also turn the incident state into user attributes and map the incident type
 * to a display string.
 */
package com.instabug.commons.metadata

import com.instabug.anr.model.Anr
import com.instabug.commons.models.Incident
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.commons.utils.toUserAttributesMap
import com.instabug.crash.models.Crash
import com.instabug.crash.models.CrashMetadata
import org.json.JSONObject

internal class CrashMetadataMapperImpl : CrashMetadataMapper {
    override fun toMetadata(anr: Anr): CrashMetadata {
        // Missing main-thread data or a missing error object gives null. Malformed JSON text makes
        // the JSONObject constructor throw.
        val error = anr.mainThreadData?.let { JSONObject(it) }?.getErrorOrNull()

        // A blank or absent exception text falls back to the fixed 5000 ms message.
        val message = error.getExceptionOrNull()?.takeIf { it.isNotBlank() }
            ?: "Application Not Responding for at least 5000 ms."

        val anrState = anr.state
        // Only an app status of exactly "foreground" counts as a foreground ANR. A null state or
        // any other status is treated as a background ANR.
        val anrType = if (anrState?.appStatus == "foreground") Incident.Type.ANR else Incident.Type.BG_ANR

        return CrashMetadata(
            crashId = anr.temporaryServerToken,
            exceptionName = "ANRError",
            exceptionReason = getMetaDataType(anrType),
            description = message,
            customAttributes = anrState?.toUserAttributesMap(),
            hasRateLimitedPrefix = anr.temporaryServerToken.hasRateLimitedPrefix()
        )
    }

    override fun toMetadata(crash: Crash): CrashMetadata {
        val crashId = crash.temporaryServerToken

        val json = crash.crashMessage?.let { JSONObject(it) }

        val error = json?.getErrorOrNull()
        val errorMessage = error?.getMessageOrNull()
        // When the error object is missing, the name becomes empty and the description stays null.
        // Unlike the ANR path, no default message is supplied.
        val errorName = error?.getNameOrNull().orEmpty()
        val incidentType = crash.type

        return CrashMetadata(
            crashId = crashId,
            exceptionName = errorName,
            exceptionReason = getMetaDataType(type = incidentType),
            description = errorMessage,
            customAttributes = crash.state?.toUserAttributesMap(),
            hasRateLimitedPrefix = crashId.hasRateLimitedPrefix()
        )
    }

    /**
     * Maps [Incident.Type] to its user visible string
     *
     * Note: Keep in mind to update this function if we are modifying the display names for the
     * incident types
     */
    private fun getMetaDataType(type: Incident.Type): String = when (type) {
        Incident.Type.FatalCrash -> "Crash"
        Incident.Type.NonFatalCrash -> "Non-Fatal"
        else -> type.name
    }

    private fun JSONObject.getErrorOrNull(): JSONObject? = optJSONObject("error")

    /**
     * optString returns an empty string rather than null for an absent key. So these helpers
     * return null only when the error object itself is null.
     */
    private fun JSONObject?.getNameOrNull(): String? = this?.optString("name")

    private fun JSONObject?.getMessageOrNull(): String? = this?.optString("message")

    private fun JSONObject?.getExceptionOrNull(): String? = this?.optString("exception")
}
