package com.instabug.library.util

/** Adjusts a limit the backend set (counts kept or sent) to the constraints of the running device. */
fun interface LimitConstraintApplier {
    fun applyConstraints(limit: Int): Int
}
