package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * AppState dispatcher dispatches [AppStateEvent]s by:
 * 1. Notifying current stored listeners with the new event and previous event.
 * 2. Saving new event as the current event.
 */
class AppStateEventDispatcher(private val executor: Executor) {
    var currentAppStateEvent: AppStateEvent? = null
        @Synchronized get
        @Synchronized private set

    private var appStateEventDisposable: IBGDisposable? = null
    private val appStateEventBus =
        AppStateEventBus.distinctBy { event -> event?.let { it::class } } // Handles the cases where there's multiple consecutive events of the same type

    // A synchronized weak set, so listeners that are no longer referenced elsewhere
    // are dropped without an explicit call to be removed.
    private val listeners =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<AppStateEventListener, Boolean>()))

    operator fun plusAssign(listener: AppStateEventListener) {
        addListener(listener)
    }

    operator fun minusAssign(listener: AppStateEventListener) {
        removeListener(listener)
    }

    fun addListener(listener: AppStateEventListener) {
        listeners += listener
    }

    fun removeListener(listener: AppStateEventListener) {
        listeners -= listener
    }

    fun start() {
        if (appStateEventDisposable == null) {
            appStateEventDisposable =
                appStateEventBus.subscribe(::dispatchAndUpdateCurrentState)
        }
    }

    private fun dispatchAndUpdateCurrentState(newAppStateEvent: AppStateEvent) {
        executor.execute {
            synchronized(listeners) {
                listeners.forEach {
                    it(
                        CombinedAppStateEvents(
                            newAppStateEvent,
                            previousAppStateEvent = currentAppStateEvent
                        )
                    )
                }
            }
            currentAppStateEvent = newAppStateEvent
        }
    }
}
