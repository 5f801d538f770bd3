package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.compose.compose_spans.ComposeSpansServiceLocator
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller

internal class SessionModelFillersProvider : Provider<Array<SessionModelFiller>?> {

    override fun invoke(): Array<SessionModelFiller> {
        return sessionModelFillers
    }

    // read on each call: a filler that can't be made yet (no preferences or database) comes later
    private val sessionModelFillers: Array<SessionModelFiller>
        get() = listOfNotNull(
            ComposeSpansServiceLocator.getComposeSpansSessionModelFiller(),
            AppFlowServiceLocator.sessionModelFiller
        ).toTypedArray()
}
