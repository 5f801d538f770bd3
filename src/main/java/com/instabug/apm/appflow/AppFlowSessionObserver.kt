/*
 * Reacts to each new APM session by running the new-session use case, if the provider currently
 * returns one, on the provided executor, passing the running and last sessions as a pair.
 */
package com.instabug.apm.appflow

import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.APMSessionObserver
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

class AppFlowSessionObserver(
    private val executorProvider: Provider<out Executor>,
    private val appFlowNewSessionUseCaseProvider: Provider<NewSessionRunningUseCase?>
) : APMSessionObserver {

    override fun onNewSessionStarted(runningSession: Session, lastSession: Session?) {
        executorProvider().execute {
            appFlowNewSessionUseCaseProvider()
                ?.invoke(runningSession to lastSession)
        }
    }
}
