/*
 * Turns successive Choreographer frame timestamps into per-frame durations, keeping state that
 * reset clears between sessions.
 */
package com.instabug.apm.uitrace.uihangs

interface FrameDropsCalculator {
    /**
     * Calculates the frame duration for a given frame.
     * When [calculateFrameDuration] is first called, it will always return null.
     */
    fun calculateFrameDuration(frameTimeNanos: Long, smallDropThreshold: Float): Long?

    /**
     * Resets the state of this calculator.
     */
    fun reset()
}
