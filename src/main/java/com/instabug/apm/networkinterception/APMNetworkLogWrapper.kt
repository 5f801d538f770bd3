/*
 * Adapts W3C trace values to the field types of APMNetworkLog, passing each one straight through
 * except the pid, which becomes text.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.model.APMNetworkLog

/** Writes a request's W3C trace attributes onto the network log it wraps. */
internal class APMNetworkLogWrapper(val networkLog: APMNetworkLog) {
    fun setW3CTraceIdCaptured(captured: Boolean?) { networkLog.setW3CTraceIdCaptured(captured) }
    fun setGeneratedW3CPid(pid: Long?) { networkLog.generatedW3CPid = pid?.toString() }
    fun setGeneratedW3CTimestampSeconds(seconds: Long?) { networkLog.generatedW3CTimestampSeconds = seconds }
    /**
     * There is no separate field for a fully generated trace id, so it lands in externalTraceId.
     */
    fun setFullyGeneratedW3CTraceId(traceId: String?) { networkLog.externalTraceId = traceId }
    fun setSyncableGeneratedW3CTraceId(traceId: String?) { networkLog.syncableGeneratedW3CTraceId = traceId }
    fun setSyncableCapturedW3CTraceId(traceId: String?) { networkLog.syncableCapturedW3CTraceId = traceId }
}
