package com.instabug.apm.cache.handler.executiontraces

import com.instabug.apm.cache.model.ExecutionTraceCacheModel

/** Custom traces ended while no APM session ran. */
interface DanglingExecutionTracesCacheHandler {
    fun insertTrace(trace: ExecutionTraceCacheModel): Long
    fun getTracesByLimit(limit: Long): List<ExecutionTraceCacheModel>
    fun deleteTraces(ids: List<Long>)
}
