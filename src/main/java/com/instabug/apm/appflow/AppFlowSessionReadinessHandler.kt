/*
 * Marks as not ready the sessions that the app-flow handler filters out of the given ids, and
 * records whether any were found so hasBlockedSessions can report it.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.common.concurrent.checkAndReportError
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler
import com.instabug.apm.v3_session_data_readiness.SessionReadiness
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowSessionReadinessHandler(
    private val executor: ExecutorService,
    private val handler: AppFlowHandler,
) : APMSessionReadinessHandler {

    @Volatile
    private var _hasBlockedSessions: Boolean = false

    override val hasBlockedSessions: Boolean
        get() = _hasBlockedSessions

    override fun handle(readiness: Map<String, SessionReadiness>) {
        runCatching {
            // Runs on the executor, but get() blocks until the work finishes, so the marks are in
            // place when handle returns; a null result leaves the flag unchanged, and any failure
            // goes to checkAndReportError.
            executor.submit(Callable {
                handler.filterUnReadyCoreSessionIds(readiness.keys.toList())
                    ?.apply { _hasBlockedSessions = isNotEmpty() }
                    ?.forEach {
                        readiness[it]?.markAsNotReady()
                    }
            }).get()
        }.onFailure {
            checkAndReportError(it)
        }
    }
}
