package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams

internal interface UiTracesRepo {

    /**
     * get [UiTraceWrapper] if already created for that activity or create a new one
     */
    fun getOrCreateInitialUiTrace(runtimeTraceId: String, traceId: Long): UiTraceWrapper?

    /**
     * start activity trace UI operations
     */
    fun start(runtimeTraceId: String, initModel: UiTraceInitParams)

    /**
     * end activity trace UI operations
     *  @return the ended trace's cache model, or null if there was no trace
     *  or ending it failed
     */
    fun end(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel?

    /**
     * end all activities trace UI operations
     */
    fun endAll(params: UiTraceEndParams)

    /**
     * clear all activities trace UI operations, and cached models
     */
    fun clearAll()

    /**
     * clear all activities ui hang UI operations, and cached models
     */
    fun clearUiHangs()

    /**
     * Sets the given session id on every tracked UI trace that has no session id yet,
     * and saves it if possible.
     */
    fun setSessionIdAndSaveIfPossible(sessionId: String)

    /**
     * create a new [UiTraceWrapper] for the given runtime trace id,
     * or null if the id is blank
     */
    fun create(runtimeTraceId: String, traceId: Long): UiTraceWrapper?
}
