/*
 * Builds CrashMetadata from a cached early-crash JSON and the server response to its upload. The
 * response body supplies the crash token. The payload's "title" string is parsed as JSON, and its
 * "error" object gives the crash name and details. If the token is missing, the result is null. If
 * anything throws, such as malformed JSON, the exception is caught, reported and also turns into
 * null.
 */
package com.instabug.early_crash.model

import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.crash.models.CrashMetadata
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.util.extenstions.toMap
import org.json.JSONObject

class EarlyCrashToMetadataMapper : Mapper<Pair<JSONObject, RequestResponse?>, CrashMetadata?> {

    /**
     * A key that is missing or cannot be read yields null instead of an exception.
     */
    private fun JSONObject.getNullableString(key: String) = runCatching { getString(key) }.getOrNull()
    
    private fun JSONObject.getDescription(): String? = getNullableString("message")

    override fun map(from: Pair<JSONObject, RequestResponse?>): CrashMetadata? = runCatching {
        // Get crash token.
        val response = from.second
        // The token is the "id" field of the response body. A body that is not a String gives no
        // token.
        val crashToken = response?.getTemporaryToken()

        // Return null if null token.
        if (response != null && crashToken != null) {

            // Get the error parsed from the title.
            val error = from.first.getError()
            val crashDetails = error?.getDescription()
            // A missing error object or name becomes an empty name rather than null.
            val crashName = error?.getName() ?: ""
            val userAttrs = from.first.getUserAttributes()
            // Rate limiting is detected only from a prefix on the token.
            val isRateLimited = crashToken.hasRateLimitedPrefix()

            CrashMetadata(
                crashToken,
                crashName,
                "Crash",
                crashDetails,
                userAttrs,
                isRateLimited,
            )
        } else {
            null
        }
    }.getOrReportError(null, "Failed to map EarlyCrash to CrashMetadata", true)

    /**
     * "title" holds serialized JSON, so it is parsed again here. Invalid content throws into the
     * runCatching in map.
     */
    private fun JSONObject.getError(): JSONObject? =
        getNullableString("title")?.let { JSONObject(it).optJSONObject("error") }

    private fun JSONObject.getName(): String? = getNullableString("name")

    private fun JSONObject.getUserAttributes(): Map<String, String>? = optJSONObject("user_attributes")
        ?.toMap()
        ?.mapValues { it.value.toString() }

    private fun RequestResponse.getTemporaryToken(): String? =
        (responseBody as? String)?.run { JSONObject(this).getNullableString("id") }

    companion object
}
