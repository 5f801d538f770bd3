package com.instabug.apm.compose

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.util.threading.PoolProvider
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * Entry point of compose instrumentation: each event is stamped when it is called and handed, in
 * order, on one background thread to the weakly held listeners.
 */
object ComposeEventDispatcher {

    private val listeners: MutableSet<ComposeEventListener> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private val executor: Executor by lazy { PoolProvider.getSingleThreadExecutor("ComposeEventsExecutor") }

    @JvmStatic
    fun addListener(listener: ComposeEventListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: ComposeEventListener) {
        listeners.remove(listener)
    }

    private inline fun dispatch(crossinline event: ComposeEventListener.(EventTimeMetricCapture) -> Unit) {
        val timeCapture = EventTimeMetricCapture()
        executor.execute { synchronized(listeners) { listeners.toList() }.forEach { it.event(timeCapture) } }
    }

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
