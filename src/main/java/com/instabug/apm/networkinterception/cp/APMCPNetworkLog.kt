/*
 * Groups a network log's W3C trace attributes: captured flag, pid, timestamp and full trace
 * strings.
 */
package com.instabug.apm.networkinterception.cp

internal class APMCPNetworkLog {
    data class W3CExternalTraceAttributes(
        val isCaptured: Boolean,
        val pid: Long?,
        val timestampSeconds: Long?,
        val fullyGeneratedTrace: String?,
        val fullyCapturedTrace: String?,
    )
}
