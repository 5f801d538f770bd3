/*
 * Builds the W3C trace info for one request, or returns null when the W3C feature is off. A
 * non-null captured trace ID yields a captured record. Otherwise a fresh traceparent value is
 * generated through the format provider. Each outbound ID is kept only when its attach setting is
 * enabled.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.di.Provider
import com.instabug.library.factory.ParameterizedFactory

internal class W3CExternalNetworkTraceIdFactory(
    private val configProvider: APMConfigurationProvider,
    private val formatProvider: Provider<W3CFormatDetails>
) : ParameterizedFactory<W3CExternalNetworkTraceIdInfo?, String?> {

    /**
     * Used when no trace ID was captured: the trace ID is generated locally and sent in the `traceparent` header.
     */
    private fun generateTraceId(): W3CExternalNetworkTraceIdInfo {
        val formatDetails = formatProvider()

        val pid = formatDetails.pid
        val timestampSeconds = formatDetails.timestampSeconds
        val fullyGeneratedTraceId = formatDetails.traceFormat

        // The header below still carries the full ID; only the syncable copy is set to null when
        // attaching is disabled.
        val outboundGeneratedTraceId = if (configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled()) {
            fullyGeneratedTraceId
        } else null

        return W3CExternalNetworkTraceIdInfo(
            isCaptured = false,
            pid = pid,
            timestampSeconds = timestampSeconds,
            fullyGeneratedId = fullyGeneratedTraceId,
            syncableGeneratedTraceId = outboundGeneratedTraceId,
            headers = listOf(APM_W3C_TRACEPARENT to fullyGeneratedTraceId)
        )
    }

    /**
     * A non-null type is treated as the captured trace ID. Pid, timestamp, generated ID and
     * headers stay null for it, so no header is added.
     */
    override fun create(type: String?): W3CExternalNetworkTraceIdInfo? {
        val isW3CNetworkExternalTraceIdEnabled = configProvider.isW3CNetworkExternalTraceIdEnabled()
        if (!isW3CNetworkExternalTraceIdEnabled) return null

        return if (type != null) {
            val capturedTraceId = type
            val outboundCapturedTraceId = if (configProvider.isAttachingCapturedW3CExternalTraceIdEnabled()) {
                capturedTraceId
            } else null

            W3CExternalNetworkTraceIdInfo(isCaptured = true, syncableCapturedTraceId = outboundCapturedTraceId)
        } else {
            generateTraceId()
        }
    }

    companion object {
        private const val APM_W3C_TRACEPARENT = "traceparent"
    }

}
