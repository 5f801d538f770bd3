/*
 * Thread factory that names each thread from a shared atomic counter, as name-1, name-2 and so on.
 * Each thread is marked daemon and set to the given priority, so names stay unique across threads.
 */
package com.instabug.library.util.threading

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Makes daemon threads named after [name] that run at [priority]. */
class PriorityThreadFactory(private val name: String, private val priority: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "$name-${count.incrementAndGet()}").apply {
            isDaemon = true
            priority = this@PriorityThreadFactory.priority
        }
}
