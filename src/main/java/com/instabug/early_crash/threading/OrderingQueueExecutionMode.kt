package com.instabug.early_crash.threading

import com.instabug.library.util.threading.OrderedExecutorService

/**
 * This is a wrapper only
 * It queues execution operations on the provided ordered executor, with the given instance
 * of qId
 * @param executor runs the operations
 * @param execQId is the string that this caller needs to execute on that ordered queue
 */
class OrderingQueueExecutionMode(
    private val executor: OrderedExecutorService,
    private val execQId: String
) : ExecutionMode {

    override fun execute(operation: () -> Unit) {
        executor.execute(execQId) { operation() }
    }

    override operator fun <Out> invoke(operation: () -> Out): Out {
        return executor.submit(execQId) { operation() }.get()
    }
}
