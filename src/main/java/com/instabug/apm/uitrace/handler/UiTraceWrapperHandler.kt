package com.instabug.apm.uitrace.handler

import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams

internal interface UiTraceWrapperHandler {
    /**
     * @param wrapper [UiTraceWrapper] during the call it should be known and active trace
     * @param initModel [UiTraceInitParams] node that contains info about UiTrace
     */
    fun start(wrapper: UiTraceWrapper, initModel: UiTraceInitParams)

    /**
     * @param wrapper [UiTraceWrapper] during the call it should be known and active trace
     * @param params [UiTraceEndParams] node that contains info about UiTrace
     */
    fun end(wrapper: UiTraceWrapper, params: UiTraceEndParams)

    /**
     * @param wrapper [UiTraceWrapper] during the call it should be known trace
     */
    fun clean(wrapper: UiTraceWrapper)
}
