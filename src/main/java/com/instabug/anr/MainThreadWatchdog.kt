package com.instabug.anr

import android.os.Handler
import android.os.Looper

/**
 * Posts a tick to the main thread every [intervalMillis]; when the main thread has not run it within
 * [thresholdMillis], [onBlocked] is called, once until the main thread runs again.
 */
abstract class MainThreadWatchdog(name: String, private val thresholdMillis: Long, private val intervalMillis: Long) : Thread(name) {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var lastTick = System.currentTimeMillis()

    protected abstract fun onBlocked(blockedForMillis: Long)

    override fun run() {
        var reported = false
        while (!isInterrupted) {
            mainHandler.post { lastTick = System.currentTimeMillis() }
            try {
                sleep(intervalMillis)
            } catch (e: InterruptedException) {
                return
            }
            val blockedFor = System.currentTimeMillis() - lastTick
            if (blockedFor < thresholdMillis) {
                reported = false
            } else if (!reported) {
                reported = true
                onBlocked(blockedFor)
            }
        }
    }
}
