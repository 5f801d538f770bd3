package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/** The app went to the foreground or the background, at the given time. */
sealed class AppStateEvent(val timeStampMillis: Long) {
    class ForegroundAppStateEvent(timeStampMillis: Long = System.currentTimeMillis()) : AppStateEvent(timeStampMillis)
    class BackgroundAppStateEvent(timeStampMillis: Long = System.currentTimeMillis()) : AppStateEvent(timeStampMillis)
}

object AppStateEventBus : InstabugEventBus<AppStateEvent>()
