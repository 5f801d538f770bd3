package com.instabug.apm.configuration

/** APM state kept across launches. */
interface APMStateProvider {
    /** The APM session running now, or left running by a launch that ended without closing it. */
    var runningSessionId: String?
}
