/*
 * Forwards each compose lifecycle call to the matching ComposeEventListener method through one
 * shared StampedEventDispatcher. The stamp made at call time is passed as the capture argument.
 */
package com.instabug.apm.compose

import com.instabug.apm.common.concurrent.StampedEventDispatcher
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Entry point of compose instrumentation: each event is stamped when it is called and handed, in
 * order, on one background thread to the weakly held listeners.
 */
object ComposeEventDispatcher {

    /**
     * One dispatcher for all events keeps their delivery order. Its executor is only created at
     * the first dispatch that finds a listener.
     */
    private val dispatcher = StampedEventDispatcher<ComposeEventListener>("ComposeEventsExecutor")

    @JvmStatic
    fun addListener(listener: ComposeEventListener) = dispatcher.add(listener)

    @JvmStatic
    fun removeListener(listener: ComposeEventListener) = dispatcher.remove(listener)

    private fun dispatch(event: ComposeEventListener.(EventTimeMetricCapture) -> Unit) = dispatcher.dispatch(event)

    /**
     * Only composition start carries showAsScreen, which follows the stamp in the listener call.
     */
    @JvmStatic
    fun onCompositionStarted(id: Int, name: String, showAsScreen: Boolean) =
        dispatch { onCompositionStarted(id, name, it, showAsScreen) }

    @JvmStatic
    fun onCompositionEnded(id: Int, name: String) = dispatch { onCompositionEnded(id, name, it) }

    @JvmStatic
    fun onMeasuringAndLayoutStarted(id: Int, name: String) = dispatch { onMeasuringAndLayoutStarted(id, name, it) }

    @JvmStatic
    fun onMeasuringAndLayoutEnded(id: Int, name: String) = dispatch { onMeasuringAndLayoutEnded(id, name, it) }

    @JvmStatic
    fun onRenderingStarted(id: Int, name: String) = dispatch { onRenderingStarted(id, name, it) }

    @JvmStatic
    fun onRenderingEnded(id: Int, name: String) = dispatch { onRenderingEnded(id, name, it) }

    @JvmStatic
    fun onDispose(id: Int, name: String) = dispatch { onDispose(id, name, it) }
}
