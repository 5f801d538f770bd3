package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.model.ComposeSpanEvent
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Listener implementation responsible for handling Compose UI lifecycle events
 * and dispatching them to the [ComposeSpansEventsRepository] for processing or storage.
 *
 * This listener monitors key Compose UI events such as composition, measurement,
 * layout, rendering, and disposal. Each event is wrapped in the matching
 * [ComposeSpanEvent] type and passed to the repository.
 *
 * @property repository The data sink for all incoming compose span events.
 */
internal class ComposeSpansEventListener(private val repository: ComposeSpansEventsRepository) : ComposeEventListener {
    override fun onCompositionStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture, showAsScreen: Boolean) {
        repository.addEvent(
            ComposeSpanEvent.CompositionStarted(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture,
                showAsScreen = showAsScreen
            )
        )
    }

    override fun onCompositionEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        repository.addEvent(
            ComposeSpanEvent.CompositionEnded(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture
            )
        )
    }

    override fun onMeasuringAndLayoutStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        repository.addEvent(
            ComposeSpanEvent.MeasuringAndLayoutStarted(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture
            )
        )
    }

    override fun onMeasuringAndLayoutEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        repository.addEvent(
            ComposeSpanEvent.MeasuringAndLayoutEnded(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture
            )
        )
    }

    override fun onRenderingStarted(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        repository.addEvent(
            ComposeSpanEvent.RenderingStarted(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture
            )
        )
    }

    override fun onRenderingEnded(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        repository.addEvent(
            ComposeSpanEvent.RenderingEnded(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture
            )
        )
    }

    override fun onDispose(id: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture) {
        repository.addEvent(
            ComposeSpanEvent.Dispose(
                id = id,
                composableName = screenName,
                timeCapture = timeMetricCapture
            )
        )
    }
}
