/*
 * Supplies the fillers that write each feature's data into session JSON, built lazily once so
 * every call returns the same array.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionFeatureJsonFiller

internal class SessionJSONFillersProvider : Provider<Array<SessionFeatureJsonFiller>?> {

    override fun invoke(): Array<SessionFeatureJsonFiller> {
        return fillers
    }

    private val fillers: Array<SessionFeatureJsonFiller> by lazy {
        val uiTracesSessionFeatureJsonFiller = ServiceLocator.getUiTracesSessionFeatureJsonFiller()

        // Holds three fillers in a fixed order: UI traces, compose spans, then app flow and
        // execution traces.
        arrayOf(
            uiTracesSessionFeatureJsonFiller,
            ComposeSpansServiceLocator.getSessionFeatureJsonFiller(),
            AppFlowServiceLocator.appFlowAndExecutionTracesSessionJsonFiller
        )
    }
}
