/*
 * Returns AppFlowServiceLocator's foreground use case on each call; its input pairs a foreground
 * event with a nullable background event, and the use case itself may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.usecases.UseCase
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent

internal class AppFlowForegroundUseCaseProvider :
    Provider<UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>?> {
    override fun invoke(): UseCase<Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>, Unit>? =
        AppFlowServiceLocator.appFlowForegroundUseCase
}
