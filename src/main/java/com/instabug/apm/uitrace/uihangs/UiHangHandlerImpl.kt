/*
 * Accumulates slow-frame durations into a UiHangModel while subscribed as a frame listener. start
 * loads both thresholds, resets the calculator, creates a fresh model and subscribes. Every frame
 * longer than the small threshold adds to large drops if it exceeds the large threshold, else to
 * small drops. stop only unsubscribes, so the model stays readable until clearUiHangModel.
 */
package com.instabug.apm.uitrace.uihangs

import android.view.Choreographer
import com.instabug.apm.cache.model.UiHangModel
import com.instabug.apm.configuration.APMConfigurationProvider

internal class UiHangHandlerImpl(
    private val configurationProvider: APMConfigurationProvider,
    private val choreographer: APMChoreographer,
    private val frameDropsCalculator: FrameDropsCalculator
) : UiHangHandler, Choreographer.FrameCallback {

    /**
     * start does nothing if it is already registered or if automatic UI hangs are disabled in
     * configuration.
     */
    private val canStart: Boolean
        get() = isRegistered.not() && configurationProvider.isAutoUiHangsEnabled()

    private var _uiHangModel: UiHangModel? = null

    private var isRegistered = false
    /**
     * MAX_VALUE defaults mean no frame can count as a drop until start loads real thresholds.
     */
    private var uiTracesLargeDropThreshold = Float.MAX_VALUE
    private var uiTracesSmallDropThreshold = Float.MAX_VALUE

    override fun doFrame(frameTimeNanos: Long) {
        frameDropsCalculator.calculateFrameDuration(frameTimeNanos, uiTracesSmallDropThreshold)?.let { nonStandardDropsMicros ->
            // A large drop is not counted in small drops too: the trace's hang total adds both.
            incrementLargeDropDurationIfPossible(nonStandardDropsMicros)
                ?: _uiHangModel?.incrementSmallDropsDuration(nonStandardDropsMicros)
        }
    }

    private fun incrementLargeDropDurationIfPossible(frameRenderingDurationMicros: Long): UiHangModel? {
        return _uiHangModel?.takeIf { frameRenderingDurationMicros > uiTracesLargeDropThreshold }?.apply {
            incrementLargeDropsDuration(frameRenderingDurationMicros)
        }
    }

    override fun clearUiHangModel() {
        _uiHangModel = null
    }

    override fun start() {
        if (canStart) {
            uiTracesLargeDropThreshold = configurationProvider.uiTraceLargeDropThreshold
            uiTracesSmallDropThreshold = configurationProvider.uiTraceSmallDropThreshold
            isRegistered = true
            // Without a reset, the first frame after a restart would be measured against a
            // timestamp from an earlier session.
            frameDropsCalculator.reset()
            _uiHangModel = UiHangModel()
            // addCallback posts its work, so frames begin arriving asynchronously after start
            // returns.
            choreographer.addCallback(this)
        }
    }

    override fun stop() {
        if (isRegistered) {
            isRegistered = false
            choreographer.removeCallback(this)
        }
    }

    override val uiHangModel: UiHangModel?
        get() = _uiHangModel
}
