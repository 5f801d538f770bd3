package com.instabug.apm.appflow

import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.appStateDispacher.CombinedAppStateEvents
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent
import java.util.concurrent.Executor

class AppFlowAppStateEventListener(
    private val foregroundUseCaseProvider: Provider<ForegroundAppStateUseCase?>,
    private val backgroundUseCaseProvider: Provider<BackgroundAppStateUseCase?>,
    private val executor: Executor,
) : AppStateEventListener {

    override operator fun invoke(events: CombinedAppStateEvents) {
        executor.execute {
            when (val currentAppStateEvent = events.currentAppStateEvent) {
                null -> Unit // Do nothing
                is AppStateEvent.BackgroundAppStateEvent -> backgroundUseCaseProvider()?.invoke(Unit)
                is AppStateEvent.ForegroundAppStateEvent -> delegateToForegroundUseCaseIfPossible(
                    previousEvent = events.previousAppStateEvent,
                    currentEvent = currentAppStateEvent,
                )
            }
        }
    }

    private fun delegateToForegroundUseCaseIfPossible(
        previousEvent: AppStateEvent?,
        currentEvent: AppStateEvent.ForegroundAppStateEvent
    ) {
        when (previousEvent) {
            // It's only possible to transition to the launch app state from no state.
            is AppStateEvent.LaunchedAppStateEvent -> Unit
            // It means we are not in the background state, so we shouldn't resume the flow
            is AppStateEvent.ForegroundAppStateEvent -> Unit
            /**
             * A null previous event may be the first state or a restart while being in the foreground state,
             * so the foreground use-case should have a fallback timestamp to be used if it finds
             * in-memory state insufficient to continue processing.
             */
            null, is AppStateEvent.BackgroundAppStateEvent -> foregroundUseCaseProvider()
                ?.invoke(
                    currentEvent to previousEvent as? AppStateEvent.BackgroundAppStateEvent
                )
        }
    }

}
