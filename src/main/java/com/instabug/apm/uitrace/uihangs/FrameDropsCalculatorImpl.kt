/*
 * Measures each frame's duration in microseconds as the gap between consecutive frame timestamps,
 * keeping only the previous timestamp as state.
 */
package com.instabug.apm.uitrace.uihangs

import java.util.concurrent.TimeUnit

internal class FrameDropsCalculatorImpl : FrameDropsCalculator {
    /**
     * -1 means no previous frame has been seen; reset restores this value.
     */
    private var lastFrameRenderingTimeNanos: Long = -1L

    /**
     * Calculates the rendering duration of a frame.
     * However, Choreographer gives you a start time-stamp for each frame rendering.
     * For example:
     * frame0          frame1            frame2            frame3            frame4=>
     * 0s--------------0.05s-------------0.1s--------------0.15s-------------0.25s=>
     * We can deduce that a frame was rendered for 0.05s simply by subtracting frame1Ts from frame2Ts.
     * So, frame2RenderingDuration = frame2Ts - frame1Ts
     */
    override fun calculateFrameDuration(frameTimeNanos: Long, smallDropThreshold: Float) = TimeUnit
        .NANOSECONDS
        .toMicros(frameTimeNanos - lastFrameRenderingTimeNanos)
        .takeIf {
            // With a previous timestamp of 1_000_000_000 ns and a current one of 1_050_000_000 ns,
            // the gap is 50_000 µs. That value is returned only if it exceeds the threshold, for
            // example 16_000; the first call always yields null.
            lastFrameRenderingTimeNanos > 0 && it > smallDropThreshold
        }.also {
            // The timestamp is stored even when null is returned, so the next gap is measured from
            // this frame.
            lastFrameRenderingTimeNanos = frameTimeNanos
        }

    override fun reset() {
        lastFrameRenderingTimeNanos = -1L
    }
}
