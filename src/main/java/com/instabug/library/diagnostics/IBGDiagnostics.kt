/*
 * Logs the SDK's own non-fatal errors and counts named SDK events twice: in an in-memory map and,
 * off the caller's thread, in the events table that the sync sends.
 */
package com.instabug.library.diagnostics

import com.instabug.library.diagnostics.sdkEvents.cache.SdkEventsCache
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's diagnostics about itself: its own non-fatal errors and counted SDK events.
 */
object IBGDiagnostics {

    private const val TAG = "IBG-Core"
    private val events = ConcurrentHashMap<String, Int>()

    @JvmStatic
    fun reportNonFatal(throwable: Throwable?, message: String?) {
        InstabugSDKLogger.e(TAG, "SDK non-fatal: $message", throwable)
    }

    @JvmStatic
    fun reportNonFatalAndLog(throwable: Throwable?, message: String?, tag: String) {
        InstabugSDKLogger.e(tag, message.orEmpty())
        reportNonFatal(throwable, message)
    }

    @JvmStatic
    fun logEvent(key: String) = logEventImmediately(key, 1)

    @JvmStatic
    fun logEventImmediately(key: String, count: Int) {
        // Adds to any existing count: logEvent("x") twice gives x = 2 here and two increments of 1
        // in the table.
        events.merge(key, count, Int::plus)
        // A failed table write is swallowed, so the map can run ahead of the table.
        PoolProvider.getSingleThreadExecutor("sdk-events").execute { runCatching { SdkEventsCache.increment(key, count) } }
    }

    /** The events counted so far, by key. */
    @JvmStatic
    fun getEvents(): Map<String, Int> = HashMap(events)
}
