package com.instabug.terminations

/** Tells whether the app's exit at [trmTime] counts as a termination, given its next first foreground time. */
internal fun interface TerminationsValidator {
    operator fun invoke(firstFGTime: Long, trmTime: Long): Boolean
}
