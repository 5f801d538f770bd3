/*
 * A one-shot Future backed by a latch of count one. complete stores the value and opens the latch,
 * and each get blocks until then or until its timeout. It cannot be cancelled.
 */
package com.instabug.library.util.threading

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** A [Future] completed by hand; the first [complete] wins. */
class SimpleCompletableFuture<T> : Future<T> {
    private val done = CountDownLatch(1)
    @Volatile
    private var value: T? = null

    @Synchronized
    fun complete(value: T) {
        // Later calls find the latch already open and return, so the stored value never changes.
        if (done.count == 0L) return
        // Written before countDown so a reader released by the latch sees it.
        this.value = value
        done.countDown()
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = done.count == 0L

    @Suppress("UNCHECKED_CAST")
    override fun get(): T { done.await(); return value as T }

    @Suppress("UNCHECKED_CAST")
    override fun get(timeout: Long, unit: TimeUnit): T {
        if (!done.await(timeout, unit)) throw TimeoutException()
        return value as T
    }
}
