package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus
import com.instabug.library.internal.video.ScreenRecordingServiceAction

/** Carries actions to the auto screen recording (e.g. stop and delete it when the app crashes). */
class AutoScreenRecordingEventBus private constructor() : InstabugEventBus<ScreenRecordingServiceAction.CustomeActions>() {
    companion object {
        private val busInstance by lazy { AutoScreenRecordingEventBus() }

        @JvmStatic
        fun getInstance() = busInstance
    }
}
