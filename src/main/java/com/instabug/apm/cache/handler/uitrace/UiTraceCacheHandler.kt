/*
 * Declares storage for UI traces, kept per session and trimmable by count, and for the
 * screen-loading metric each trace can carry, looked up by the trace's row id.
 */
package com.instabug.apm.cache.handler.uitrace

import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.cache.model.UiTraceCacheModel

interface UiTraceCacheHandler {
    fun insert(model: UiTraceCacheModel): Long
    fun update(model: UiTraceCacheModel): Int
    fun removeAll()
    fun removeUiHangs()
    fun trimToLimit(sessionId: String, limit: Long): Int
    fun trimToLimit(limit: Long)
    fun clearPreviousUnEndedTraces(sessionId: String)
    fun getBySessionId(sessionId: String): List<UiTraceCacheModel>
}

interface UiLoadingMetricCacheHandler {
    fun insert(model: UiLoadingModel, uiTraceId: Long): Long
    fun removeAll()
    fun getByUiTraceId(uiTraceId: Long): UiLoadingModel?
}
