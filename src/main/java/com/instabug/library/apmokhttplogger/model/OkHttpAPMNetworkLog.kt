package com.instabug.library.apmokhttplogger.model

import com.instabug.apm.model.APMNetworkLog

/** A network log captured from an OkHttp call, with the call's monotonic start and end. */
class OkHttpAPMNetworkLog : APMNetworkLog() {
    var startTimeNanos: Long = 0
    var endTimeNanos: Long = 0
}
