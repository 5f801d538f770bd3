package com.instabug.anr

import android.os.Handler
import android.os.Looper
import com.instabug.anr.model.Anr
import com.instabug.commons.logging.logDebug
import com.instabug.library.Instabug

/**
 * A watchdog: posts a tick to the main thread every [intervalMillis]; when the main thread has not
 * run it within [thresholdMillis], an ANR is built from the main thread and reported once until
 * the main thread runs again.
 */
class InstabugAnrDetectorThread @JvmOverloads constructor(
    private val listener: AnrListener,
    private val anrFactory: Anr.Factory,
    private val processStateHelper: ProcessStateHelper,
    private val thresholdMillis: Long = 5000,
    private val intervalMillis: Long = 500,
) : Thread("IBG-anr-detector") {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var lastTick = System.currentTimeMillis()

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
                logDebug("ANR detected: main thread blocked for $blockedFor ms (OS says ${processStateHelper.isProcessInAnrState(Instabug.getApplicationContext())})")
                Instabug.getApplicationContext()?.let { anrFactory.createMainThreadAnr(it, blockedFor) }?.let(listener::onAnrDetected)
            }
        }
    }
}
