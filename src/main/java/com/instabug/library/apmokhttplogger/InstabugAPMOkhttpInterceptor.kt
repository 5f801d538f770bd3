/*
 * Records each request and response of an OkHttp chain into an APM network log when native
 * interception is on; otherwise the request passes through unchanged. If the event listener
 * already opened a log for the call, that log is filled here and stored at the call's end. If not,
 * a new log is made here and posted for saving after the response arrives or after an IOException.
 */
package com.instabug.library.apmokhttplogger

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.apm.networkinterception.cp.APMCPNetworkLog
import com.instabug.apm.networkinterception.cp.populateExternalTraceAttributes
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apm_okhttp_event_listener.InstabugApmOkHttpEventListener
import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLog
import java.io.IOException
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Captures each request of an OkHttp client as an APM network log and adds the W3C
 * `traceparent` header; install it with `OkHttpClient.Builder().addInterceptor(InstabugAPMOkhttpInterceptor())`.
 * When the client also has [InstabugApmOkHttpEventListener], the log is stored at the call's end
 * with its latency stages; otherwise it is stored once the response arrives.
 */
class InstabugAPMOkhttpInterceptor : Interceptor {

    init { ApmNetworkInterceptorHelper.onPluginInstalled() }

    override fun intercept(chain: Interceptor.Chain): Response {
        // A missing configuration provider counts as off, because the check is against true.
        if (ServiceLocator.getNetworkInterceptionConfigurationProvider()?.isNativeInterceptionEnabled() != true) {
            return chain.proceed(chain.request())
        }
        // A non-null tracked means the repository's end will insert this log, since url is set
        // below. save must then be skipped, or the same log would be inserted twice.
        val tracked = InstabugApmOkHttpEventListener.repository.get(chain.call())
        val log = tracked ?: OkHttpAPMNetworkLog()
        val start = EventTimeMetricCapture()
        // The trace header is added before the url, method and headers are read, so the recorded
        // request headers include it.
        val request = withTraceParent(chain.request(), log)
        log.startTime = start.timeStampMicro
        log.url = request.url.toString()
        log.method = request.method
        log.requestHeaders = request.headers.toJson()
        log.requestContentType = request.body?.contentType()?.toString()
        // contentLength returns -1 for an unknown size; coerceAtLeast turns that into 0, and a
        // missing body also gives 0.
        log.requestBodySize = request.body?.contentLength()?.coerceAtLeast(0) ?: 0
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            log.errorMessage = e.toString()
            log.totalDuration = EventTimeMetricCapture().getDurationMicroStartingFrom(start)
            if (tracked == null) save(log)
            // The failure is logged with its duration and then rethrown, so the app's call still
            // sees the IOException.
            throw e
        }
        log.totalDuration = EventTimeMetricCapture().getDurationMicroStartingFrom(start)
        log.responseCode = response.code
        log.responseHeaders = response.headers.toJson()
        log.responseContentType = response.body?.contentType()?.toString()
        log.responseBodySize = response.body?.contentLength()?.coerceAtLeast(0) ?: 0
        if (tracked == null) save(log)
        return response
    }

    /** Adds a generated `traceparent` unless the app set one, and records the trace on [log]. */
    private fun withTraceParent(request: Request, log: OkHttpAPMNetworkLog): Request {
        val captured = request.header(TRACE_PARENT)
        // A null trace info from the factory leaves the request unchanged and the log without
        // trace attributes.
        val info = ServiceLocator.getExternalNetworkTraceIdFactory().create(captured) ?: return request
        APMNetworkLogWrapper(log).populateExternalTraceAttributes(
            APMCPNetworkLog.W3CExternalTraceAttributes(
                info.isCaptured, info.pid, info.timestampSeconds, info.fullyGeneratedId, captured
            ),
            ServiceLocator.getApmConfigurationProvider()
        )
        val headers = info.headers ?: return request
        // header() replaces any existing header of the same name, so each returned header appears
        // once on the new request.
        return request.newBuilder().apply { headers.forEach { (name, value) -> header(name, value) } }.build()
    }

    private fun save(log: OkHttpAPMNetworkLog) =
        ServiceLocator.postNetworkLoggingTask { ServiceLocator.getNetworkLogHandler().insertNetworkLog(log) }

    /**
     * For a repeated header name, JSONObject.put keeps only the last value.
     */
    private fun Headers.toJson() = JSONObject().also { json -> forEach { (name, value) -> json.put(name, value) } }.toString()

    private companion object {
        const val TRACE_PARENT = "traceparent"
    }
}
