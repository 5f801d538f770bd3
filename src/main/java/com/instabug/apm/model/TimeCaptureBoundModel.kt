/*
 * Pairs a model with a time capture, building a new capture when none is given.
 */
package com.instabug.apm.model

internal class TimeCaptureBoundModel<out T> @JvmOverloads constructor(
    val model: T,
    val timeCapture: EventTimeMetricCapture = EventTimeMetricCapture()
)
