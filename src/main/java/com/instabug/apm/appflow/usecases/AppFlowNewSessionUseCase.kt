/*
 * When the configuration is enabled, it handles a new session paired with an optional previous
 * one. It points the handler at the current session id, then trims and updates counts using both
 * ids, then fires the v3 session sync notifier if the readiness handler reports blocked sessions.
 * These steps run in that order, and none of them run when the configuration is disabled.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.APMV3SessionSyncNotifier
import com.instabug.library.model.common.Session

internal class AppFlowNewSessionUseCase(
    private val appFlowHandler: AppFlowHandler,
    private val configurations: AppFlowConfigurationProvider,
    private val appFlowSessionReadinessHandler: APMSessionReadinessHandler?,
    private val apmV3SessionSyncNotifier: APMV3SessionSyncNotifier?,
) : UseCase<Pair<Session, Session?>, Unit> {
    override fun invoke(param: Pair<Session, Session?>) {
        configurations
            .takeIf { it.enabled }
            ?.let { param }
            ?.also {
                // The previous id is null when no previous session was given, and that null is
                // passed to trimAndUpdateCounts.
                val (currentSessionId, previousSessionId) =
                    Pair(
                        it.first.id,
                        it.second?.id,
                    )
                appFlowHandler.updateCurrentSession(currentSessionId)
                appFlowHandler.trimAndUpdateCounts(currentSessionId, previousSessionId)
                notifyV3SessionReadinessIfHasBlockedSessions()
            }
    }

    // notify v3 session readiness only when there are blocked sessions
    private fun notifyV3SessionReadinessIfHasBlockedSessions() {
        // If either optional collaborator is null, no notification is sent.
        appFlowSessionReadinessHandler?.takeIf { it.hasBlockedSessions }
            ?.also { apmV3SessionSyncNotifier?.invoke() }
    }
}
