package com.instabug.apm.appflow.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.library.core.eventbus.AppStateEvent

/**
 * Provider for fetching the current [AppStateEvent] from the central ServiceLocator.
 */
internal class AppStateProvider : Provider<AppStateEvent?> {
    override fun invoke(): AppStateEvent? =
        ServiceLocator.getAppStateEventDispatcher().currentAppStateEvent
}
