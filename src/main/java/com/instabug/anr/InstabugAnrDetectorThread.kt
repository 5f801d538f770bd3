package com.instabug.anr

import com.instabug.anr.model.Anr
import com.instabug.commons.logging.logDebug
import com.instabug.library.Instabug

/** Detects ANRs while the app runs: a main thread blocked past [thresholdMillis] gives an ANR built from it. */
class InstabugAnrDetectorThread @JvmOverloads constructor(
    private val listener: AnrListener,
    private val anrFactory: Anr.Factory,
    private val processStateHelper: ProcessStateHelper,
    thresholdMillis: Long = 5000,
    intervalMillis: Long = 500,
) : MainThreadWatchdog("IBG-anr-detector", thresholdMillis, intervalMillis) {
    override fun onBlocked(blockedForMillis: Long) {
        logDebug("ANR detected: main thread blocked for $blockedForMillis ms (OS says ${processStateHelper.isProcessInAnrState(Instabug.getApplicationContext())})")
        Instabug.getApplicationContext()?.let { anrFactory.createMainThreadAnr(it, blockedForMillis) }?.let(listener::onAnrDetected)
    }
}
