/*
 * Collects the six start and end time captures of one composable trace, one slot per event id, and
 * counts as valid only once every slot is filled.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

internal class ComposeSpansModel(
    val composableName: String,
    val shouldShowAsScreen: Boolean,
    val startTimestampMicros: Long
) {
    // one slot per start/end event, indexed by event id
    private val events: Array<EventTimeMetricCapture?> = arrayOfNulls(6)

    val isValid: Boolean
        get() = events.all { it != null }

    operator fun set(index: Int, value: EventTimeMetricCapture) {
        // Out-of-range indexes, such as 6, are ignored without error.
        if (index >= 0 && index < events.size) {
            events[index] = value
        }
    }

    fun getEvents(): Array<EventTimeMetricCapture?> {
        return events
    }
}
