package com.instabug.library.sessioncontroller

import org.json.JSONObject

internal interface ManualSessionControlConfigProvider {
    val isControlSessionManuallyEnabled: Boolean

    /** Reads `control_session_manually` from the sessions' section of the fetched config. */
    fun applyConfig(configObject: JSONObject?)
}

internal object SessionControllerServiceLocator {
    @JvmStatic
    fun getConfigProvider(): ManualSessionControlConfigProvider = ManualSessionControlConfig
}

/** The app's calls to start and end its sessions (from the SDK's Java entry). */
internal object ManualSessionApi {
    @JvmStatic
    fun start() = ManualSessionControl.startManualSession()

    @JvmStatic
    fun end() = ManualSessionControl.endManualSession()
}
