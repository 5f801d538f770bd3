package com.instabug.library.util

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** A task throttled with the values handed to it. */
class ThrottleTask<T>(private val task: (T) -> Unit) : (T) -> Unit {
    override fun invoke(value: T) = task(value)
}

/** Runs a task at most once per period, with the latest value handed in that period. */
interface Throttler {
    fun <T> throttle(task: ThrottleTask<T>, value: T, periodMillis: Long)
}

class ScheduledTaskExecutor(private val executor: ScheduledExecutorService) : Throttler {
    private val latest = mutableMapOf<ThrottleTask<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> throttle(task: ThrottleTask<T>, value: T, periodMillis: Long) {
        synchronized(latest) {
            val scheduled = task in latest
            latest[task] = value
            if (scheduled) return
        }
        executor.schedule({
            val last = synchronized(latest) { latest.remove(task) } as T
            task(last)
        }, periodMillis, TimeUnit.MILLISECONDS)
    }
}
