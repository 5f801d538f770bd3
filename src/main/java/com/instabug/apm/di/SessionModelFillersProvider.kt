package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller

internal class SessionModelFillersProvider : Provider<Array<SessionModelFiller>?> {

    override fun invoke(): Array<SessionModelFiller> {
        return sessionModelFillers
    }

    private val sessionModelFillers: Array<SessionModelFiller> by lazy {
        arrayOf(
            ComposeSpansServiceLocator.composeSpansSessionModelFiller as SessionModelFiller,
            AppFlowServiceLocator.sessionModelFiller
        )
    }
}
