package com.instabug.apm.handler.networklog

import com.instabug.apm.model.APMNetworkLog

/** Keeps the network requests the app made. */
interface NetworkLogHandler {
    /**
     * Sanitizes [networkLog], adds the app's trace listener attributes and stores it in the
     * running session (or as dangling when none runs). Returns the row id, or -1 when dropped.
     */
    fun insertNetworkLog(networkLog: APMNetworkLog): Long
}
