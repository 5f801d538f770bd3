/*
 * Keeps listeners in a synchronized weak set, so a listener no longer referenced elsewhere drops
 * out without remove. Each event's delivery is queued on a lazily created single-thread executor.
 */
package com.instabug.apm.common.concurrent

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.util.threading.PoolProvider
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * Weakly held listeners that each event reaches in order on one background thread, stamped when
 * it is dispatched.
 */
internal class StampedEventDispatcher<Listener : Any>(executorName: String) {

    private val listeners: MutableSet<Listener> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    private val executor: Executor by lazy { PoolProvider.getSingleThreadExecutor(executorName) }

    fun add(listener: Listener) {
        listeners.add(listener)
    }

    fun remove(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Stamps on the caller's thread before queuing, so listeners see the call time, and nothing is
     * queued when there are no listeners. The copy is made under the set's lock, which iterating a
     * synchronized set requires.
     */
    fun dispatch(event: Listener.(EventTimeMetricCapture) -> Unit) {
        if (listeners.isEmpty()) return
        val timeCapture = EventTimeMetricCapture()
        executor.execute { synchronized(listeners) { listeners.toList() }.forEach { it.event(timeCapture) } }
    }
}
