/*
 * Declares the callbacks through which OkHttp call lifecycle events are reported for latency
 * capture: a plain start and end per call, timestamped start and end pairs for the DNS, connect,
 * secure connect, request and response stages, and two failure hooks.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import okhttp3.Call

internal interface NetworkLatencyEventCaptor {
    fun callStart(call: Call)
    fun callEnd(call: Call)
    /**
     * In NetworkLatencyEventCaptorImpl, callFailed also finishes tracking the call, while
     * onStageFailed only records the failure time and leaves the call open.
     */
    fun callFailed(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun onStageFailed(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun dnsStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun dnsEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun connectStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun connectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun secureConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun secureConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun requestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture)
    fun responseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture)
}
