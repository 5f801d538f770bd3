package com.instabug.early_crash.threading

import com.instabug.library.util.threading.PoolProvider

interface ExecutionMode {
    fun execute(operation: () -> Unit)

    operator fun <Out> invoke(operation: () -> Out): Out

    companion object {
        /**
         * executes on the same thread and returns immediately, without queuing
         */
        val immediate by lazy {
            object : ExecutionMode {
                override fun execute(operation: () -> Unit): Unit {
                    operation()
                }

                override operator fun <Out> invoke(operation: () -> Out): Out {
                    return operation()
                }
            }
        }

        /**
         * executes using an ordered queue, and can handle operations in order
         * received from different threads
         * depends on {@link PoolProvider.getOrderedExecutor()}
         */
        val orderedCaching by lazy {
            OrderingQueueExecutionMode(
                executor = PoolProvider.getInstance().orderedExecutor,
                execQId = "early-crashes-cache-op-exec"
            )
        }
    }
}
