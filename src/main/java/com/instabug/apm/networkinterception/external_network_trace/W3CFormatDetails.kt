/*
 * Holds the generated pid, timestamp seconds and full traceparent string.
 */
package com.instabug.apm.networkinterception.external_network_trace

internal data class W3CFormatDetails(val pid: Long, val timestampSeconds: Long, val traceFormat: String)
