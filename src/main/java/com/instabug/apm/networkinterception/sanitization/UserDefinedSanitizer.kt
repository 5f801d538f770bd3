/*
 * Passes each log to the app's network log listener as a URL-and-response-code snapshot and writes
 * the returned URL back onto the log. A null result from the listener makes sanitize return null.
 * A returned snapshot whose URL is null also makes it return null, and an SDK error is logged.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.map.applyFromSnapshot
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class UserDefinedSanitizer(
    private val networkLogListener: NetworkLogListener,
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>,
    private val logger: Logger
) : Sanitizer<APMNetworkLog> {

    override fun sanitize(item: APMNetworkLog): APMNetworkLog? {
        // The listener sees only the fields that the injected mapper fills in.
        return networkLogListener.onNetworkLogCaptured(mapper.map(item))?.run {
            // applyFromSnapshot has already written the null URL onto the item and marked it
            // modified before this check rejects it.
            item.applyFromSnapshot(this).takeIf { it.url != null }
                ?: run {
                    logger.logSDKError(
                        "Removing URL property from the network request " +
                                "is not allowed. Please contact support for more information."
                    )
                    null
                }
        }
    }
}
