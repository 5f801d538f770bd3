/*
 * Holds the lifecycle observers that register and unregister here, together with a scheduled
 * executor supplied at construction.
 */
package com.instabug.commons.lifecycle

import java.util.LinkedHashSet
import java.util.concurrent.ScheduledExecutorService

/**
 * Keeps the registered [CompositeLifecycleObserver]s in the order they were registered.
 */
internal class CompositeLifecycleOwner(
    private val notificationExecutor: ScheduledExecutorService
) {

    /**
     * Registering the same observer twice keeps a single entry and does not move it. Unregistering
     * an observer that was never added does nothing.
     */
    private val observers: MutableSet<CompositeLifecycleObserver> = LinkedHashSet()

    fun register(observer: CompositeLifecycleObserver) {
        observers.add(observer)
    }

    fun unregister(observer: CompositeLifecycleObserver) {
        observers.remove(observer)
    }

    companion object

    interface CompositeLifecycleObserver
}
