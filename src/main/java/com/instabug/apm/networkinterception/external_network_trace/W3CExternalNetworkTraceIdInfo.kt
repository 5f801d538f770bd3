/*
 * Carries either a captured or a generated W3C trace result, with outbound IDs and the request
 * headers to add.
 */
package com.instabug.apm.networkinterception.external_network_trace

internal data class W3CExternalNetworkTraceIdInfo(
    val isCaptured: Boolean,
    val pid: Long? = null,
    val timestampSeconds: Long? = null,
    val fullyGeneratedId: String? = null,
    val syncableGeneratedTraceId: String? = null,
    val syncableCapturedTraceId: String? = null,
    val headers: List<Pair<String, String>>? = null
)
