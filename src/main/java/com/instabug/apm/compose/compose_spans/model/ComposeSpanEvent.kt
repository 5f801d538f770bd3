/*
 * Models one composable trace's lifecycle as a closed set of events, each fixing its own eventId.
 * The ids are 0 and 1 for composition start and end, 2 and 3 for measuring and layout, 4 and 5 for
 * rendering, and 6 for Dispose. Every event carries the composable's id, its name and a time
 * capture. Only CompositionStarted adds whether the composable is shown as a screen.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

// eventId doubles as the slot index in ComposeSpansModel's events array
internal sealed class ComposeSpanEvent private constructor(
    val id: Int,
    val composableName: String,
    val eventId: Int,
    val timeCapture: EventTimeMetricCapture
) {
    class CompositionStarted(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
        val showAsScreen: Boolean
    ) : ComposeSpanEvent(id, composableName, 0, timeCapture)

    class CompositionEnded(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture
    ) : ComposeSpanEvent(id, composableName, 1, timeCapture)

    class MeasuringAndLayoutStarted(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture
    ) : ComposeSpanEvent(id, composableName, 2, timeCapture)

    class MeasuringAndLayoutEnded(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture
    ) : ComposeSpanEvent(id, composableName, 3, timeCapture)

    class RenderingStarted(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture
    ) : ComposeSpanEvent(id, composableName, 4, timeCapture)

    class RenderingEnded(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture
    ) : ComposeSpanEvent(id, composableName, 5, timeCapture)

    /**
     * Dispose takes id 6, one past the last start/end slot.
     */
    class Dispose(
        id: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture
    ) : ComposeSpanEvent(id, composableName, 6, timeCapture)
}
