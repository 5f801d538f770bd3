/*
 * Rate-limits actions: a call passes only when more than the cooldown period has elapsed since the
 * last call that passed. The first call passes as long as the current time is greater than the
 * period, because the stored stamp starts at 0.
 */
package com.instabug.library.util

class CoolDownThrottle(private val coolDownPeriodMillis: Long) {

    private var lastInvocationTimeStampMillis = 0L

    private fun isTimeStampValid(timeStampMillis: Long): Boolean {
        // Strictly greater: with a period of 1000 and a last stamp of 5000, a call at 6000 is
        // rejected and one at 6001 passes.
        return timeStampMillis - lastInvocationTimeStampMillis > coolDownPeriodMillis
    }

    fun validateCoolDownPeriodHasPassed(): Boolean {
        val now = TimeUtils.currentTimeMillis()

        if (isTimeStampValid(now)) {
            // The stamp moves only on success, so rejected calls never extend the cooldown.
            lastInvocationTimeStampMillis = now
            return true
        }

        return false
    }

    // onCoolDown also runs when the invocation yields null
    fun <T> invoke(invocation: () -> T?, onCoolDown: () -> Unit = {}): T? = when {
        !validateCoolDownPeriodHasPassed() -> {
            onCoolDown().let { null }
        }

        else -> {
            // The stamp is already updated before the invocation runs, so a null result still uses
            // up the window.
            invocation()?.let { action -> action } ?: onCoolDown().let { null }
        }
    }
}
