/*
 * Moves data between an APM network log and a snapshot. Building a snapshot parses the stored
 * header JSON strings into maps. Applying a snapshot back copies only its URL.
 */
package com.instabug.apm.networkinterception.map

import com.instabug.apm.logger.APMLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.util.extenstions.toMap
import org.json.JSONObject

/**
 * Only the URL is taken from the snapshot. The log is changed in place, flagged as modified and
 * returned, so the call can be chained.
 */
internal fun APMNetworkLog.applyFromSnapshot(snapshot: NetworkLogSnapshot): APMNetworkLog {
    url = snapshot.url
    isModified = true
    return this
}

internal val APMNetworkLog.toSnapshot: NetworkLogSnapshot
    get() = NetworkLogSnapshot(
            url,
            requestHeaders?.toMap("Error while getting request headers"),
            requestBody,
            responseHeaders?.toMap("Error while getting response headers"),
            responseBody,
            responseCode
        )

/**
 * A parse failure is logged with the given message and yields null, so one bad header string
 * empties only its own map.
 */
private fun String.toMap(errorMessage: String): Map<String, Any?>? {
    return runCatching {
        JSONObject(this).toMap()
    }.getOrElse {
        APMLogger.i("$errorMessage: ${it.message}")
        null
    }
}
