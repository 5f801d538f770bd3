/*
 * Turns each OkHttp call's lifecycle events into time captures for one shared latency captor; the
 * factory makes a fresh listener for every call. Each event's time is captured on the calling
 * thread as the event fires, then handed to the captor with the call. At call start the listener
 * first opens the call's log in the shared repository; the interceptor then fills that log and the
 * captor stores it when the call ends. The repository and the captor are lazy companion
 * singletons, so every client and every call share them.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apm_network_log_repository.APMNetworkLogRepository
import com.instabug.library.apm_network_log_repository.APMNetworkLogRepositoryImpl
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Feeds an OkHttp call's events to the latency captor; install it with
 * `OkHttpClient.Builder().eventListenerFactory(InstabugApmOkHttpEventListener.Factory())`.
 */
class InstabugApmOkHttpEventListener internal constructor(
    private val captor: NetworkLatencyEventCaptor
) : EventListener() {

    /**
     * Creating a factory tells the interceptor helper that the plugin is installed. Each create
     * yields a new listener, and all of them wrap the same captor.
     */
    class Factory : EventListener.Factory {
        init { ApmNetworkInterceptorHelper.onPluginInstalled() }

        override fun create(call: Call): EventListener = InstabugApmOkHttpEventListener(captor)
    }

    override fun callStart(call: Call) {
        // the log must exist before the interceptor runs; the captor creates it later, on its executor
        if (ApmNetworkInterceptorHelper.isNetworkSpansEnabled()) repository.start(call)
        captor.callStart(call)
    }

    override fun callEnd(call: Call) = captor.callEnd(call)
    /**
     * The call failure is passed as a capture of the failure time, without the exception. Connect,
     * request and response failures go to onStageFailed rather than callFailed.
     */
    override fun callFailed(call: Call, ioe: IOException) = captor.callFailed(call, EventTimeMetricCapture())
    override fun dnsStart(call: Call, domainName: String) = captor.dnsStart(call, EventTimeMetricCapture())
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) =
        captor.dnsEnd(call, EventTimeMetricCapture())
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) =
        captor.connectStart(call, EventTimeMetricCapture())
    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        captor.connectEnd(call, EventTimeMetricCapture())
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) =
        captor.onStageFailed(call, EventTimeMetricCapture())
    override fun secureConnectStart(call: Call) = captor.secureConnectStart(call, EventTimeMetricCapture())
    override fun secureConnectEnd(call: Call, handshake: Handshake?) = captor.secureConnectEnd(call, EventTimeMetricCapture())
    override fun requestHeadersStart(call: Call) = captor.requestHeadersStart(call, EventTimeMetricCapture())
    override fun requestHeadersEnd(call: Call, request: Request) = captor.requestHeadersEnd(call, EventTimeMetricCapture())
    override fun requestBodyStart(call: Call) = captor.requestBodyStart(call, EventTimeMetricCapture())
    override fun requestBodyEnd(call: Call, byteCount: Long) = captor.requestBodyEnd(call, EventTimeMetricCapture())
    override fun requestFailed(call: Call, ioe: IOException) = captor.onStageFailed(call, EventTimeMetricCapture())
    override fun responseHeadersStart(call: Call) = captor.responseHeadersStart(call, EventTimeMetricCapture())
    override fun responseHeadersEnd(call: Call, response: Response) = captor.responseHeadersEnd(call, EventTimeMetricCapture())
    override fun responseBodyStart(call: Call) = captor.responseBodyStart(call, EventTimeMetricCapture())
    override fun responseBodyEnd(call: Call, byteCount: Long) = captor.responseBodyEnd(call, EventTimeMetricCapture())
    override fun responseFailed(call: Call, ioe: IOException) = captor.onStageFailed(call, EventTimeMetricCapture())

    internal companion object {
        /** Shared with the interceptor, which fills the logs the captor ends. */
        val repository: APMNetworkLogRepository by lazy {
            APMNetworkLogRepositoryImpl { ServiceLocator.getNetworkLogHandler() }
        }
        // Built on first use with three pieces: a poster that runs the captor's work as APM
        // network-logging tasks, the stages mapper, and the same repository the interceptor reads.
        private val captor: NetworkLatencyEventCaptor by lazy {
            NetworkLatencyEventCaptorImpl({ ServiceLocator.postNetworkLoggingTask(it) }, NetworkLatencySpansMapper(), repository)
        }
    }
}
