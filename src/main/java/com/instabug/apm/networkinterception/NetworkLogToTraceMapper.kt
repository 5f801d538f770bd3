/*
 * Converts an intercepted network log into a network trace by copying sixteen of its fields, one
 * to one, through a new trace builder. The mapper holds no state, so one instance can serve any
 * number of calls.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.model.NetworkTrace
import com.instabug.apm.model.NetworkTraceBuilder
import com.instabug.library.map.Mapper

internal class NetworkLogToTraceMapper : Mapper<APMNetworkLog, NetworkTrace> {

    /**
     * Values pass through as they stand, with no conversion or null check here. Any builder field
     * not listed is left unset.
     */
    override fun map(from: APMNetworkLog): NetworkTrace {
        return NetworkTraceBuilder()
            .carrier(from.carrier)
            .errorMessage(from.errorMessage)
            .method(from.method)
            .radio(from.radio)
            .requestBody(from.requestBody)
            .requestBodySize(from.requestBodySize)
            .requestContentType(from.requestContentType)
            .requestHeaders(from.requestHeaders)
            .responseBody(from.responseBody)
            .responseBodySize(from.responseBodySize)
            .responseContentType(from.responseContentType)
            .responseHeaders(from.responseHeaders)
            .responseCode(from.responseCode)
            .startTime(from.startTime)
            .url(from.url)
            .totalDuration(from.totalDuration)
            .build()
    }
}
