package com.instabug.apm.handler.executiontraces

import com.instabug.apm.cache.model.ExecutionTraceCacheModel

/** Keeps an ended custom trace in the running APM session, or dangling while none runs. */
interface ExecutionTracesHandler {
    fun insertTrace(trace: ExecutionTraceCacheModel): Boolean
}
