package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/** The app went to the foreground or the background, at the given time. */
sealed class AppStateEvent(val timeStampMillis: Long) {
    open class ForegroundAppStateEvent(timeStampMillis: Long = System.currentTimeMillis()) : AppStateEvent(timeStampMillis)
    /** The app came to the foreground at its launch. */
    class LaunchedAppStateEvent(timeStampMillis: Long = System.currentTimeMillis()) : ForegroundAppStateEvent(timeStampMillis)
    class BackgroundAppStateEvent(timeStampMillis: Long = System.currentTimeMillis()) : AppStateEvent(timeStampMillis)
}

object AppStateEventBus : InstabugEventBus<AppStateEvent>()
