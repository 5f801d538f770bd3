package com.instabug.apm.sync

/** Sends the ended APM sessions to the backend's sessions endpoint. */
interface APMSyncManager {
    fun syncIfPossible()
}
