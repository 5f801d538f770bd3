/*
 * Receives each ANR the detector thread builds; a lambda can implement it.
 */
package com.instabug.anr

import com.instabug.anr.model.Anr

fun interface AnrListener {
    fun onAnrDetected(anr: Anr)
}
