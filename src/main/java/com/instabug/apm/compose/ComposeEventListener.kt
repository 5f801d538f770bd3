/*
 * Declares the callbacks through which a composable's lifecycle is reported: composition, then
 * measuring and layout, then rendering, each with a start and an end, and finally disposal. Every
 * callback carries the composable's id, its screen name and the captured time of that event.
 */
package com.instabug.apm.compose

import com.instabug.apm.model.EventTimeMetricCapture

/** Lifecycle events of a composable, identified by its id and name, with their capture times. */
interface ComposeEventListener {
    /**
     * Only the start of composition carries showAsScreen. Later events for the same id do not
     * repeat the flag.
     */
    fun onCompositionStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture, showAsScreen: Boolean)
    fun onCompositionEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onMeasuringAndLayoutStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onMeasuringAndLayoutEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onRenderingStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onRenderingEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onDispose(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
}
