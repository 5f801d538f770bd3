package com.instabug.library.apm_network_log_repository

import com.instabug.apm.handler.networklog.NetworkLogHandler
import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLog
import okhttp3.Call
import java.util.WeakHashMap

/** The logs of the OkHttp calls in flight, stored when their call ends. */
interface APMNetworkLogRepository {
    fun start(call: Call)
    fun get(call: Call): OkHttpAPMNetworkLog?
    fun end(call: Call)
}

internal class APMNetworkLogRepositoryImpl(
    private val handlerProvider: () -> NetworkLogHandler
) : APMNetworkLogRepository {
    private val logs = WeakHashMap<Call, OkHttpAPMNetworkLog>()

    @Synchronized
    override fun start(call: Call) {
        logs.getOrPut(call) { OkHttpAPMNetworkLog() }
    }

    @Synchronized
    override fun get(call: Call): OkHttpAPMNetworkLog? = logs[call]

    override fun end(call: Call) {
        synchronized(this) { logs.remove(call) }
            // a call the interceptor never saw (no URL) is not a request the app made
            ?.takeIf { it.url != null }
            ?.let { handlerProvider().insertNetworkLog(it) }
    }
}
