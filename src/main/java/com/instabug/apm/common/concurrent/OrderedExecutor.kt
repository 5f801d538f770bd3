package com.instabug.apm.common.concurrent

import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * This class forwards the calls to OrderedExecutorService,
 * passing its key for execute and submit(Callable)
 */
internal class OrderedExecutor(
    private val key: String,
    private val delegate: OrderedExecutorService
) : ExecutorService by delegate {

    override fun execute(command: Runnable) {
        delegate.execute(key, command)
    }

    override fun <V : Any> submit(task: Callable<V>): Future<V> {
        return delegate.submit(key, task)
    }
}
