package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent

internal class RefreshBackgroundFlowUseCase(
    private val appStateProvider: Provider<AppStateEvent?>,
    private val handler: AppFlowHandler,
) : UseCase<Long, Boolean?> {
    /**
     * Fetches the last significant event of the app (if there is any / app launch early on)
     * then, if the app is in the background, ends the active flows between the background event
     * and the time passed as the param. The caller may optionally retrieve results or ignore them
     * @param param the time instant that should be checked to abandon an app flow
     * @return the handler's result if the last event is a background event, `false` otherwise.
     */
    override fun invoke(param: Long): Boolean? =
        appStateProvider.invoke()
            .let { event ->
                if (event is BackgroundAppStateEvent) {
                    handler.endActiveFlowsWithReason(
                        fromTimeMillis = event.timeStampMillis,
                        toTimeMillis = param,
                        endReason = 1
                    )
                } else {
                    false
                }
            }
}
