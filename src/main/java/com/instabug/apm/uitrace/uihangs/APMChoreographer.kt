/*
 * Declares the registration and removal of frame callbacks with the platform Choreographer.
 */
package com.instabug.apm.uitrace.uihangs

import android.view.Choreographer

interface APMChoreographer {

    fun addCallback(callback: Choreographer.FrameCallback)

    fun removeCallback(callback: Choreographer.FrameCallback)
}
