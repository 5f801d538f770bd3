/*
 * Handles requests to start or end a session manually. A request is honored only when the
 * manual-control flag is on and the running-session state allows it; otherwise it is logged and
 * ignored. An accepted request first calls CoreDelegate and then emits the matching SessionEvent
 * to SessionManager. Both the configuration provider and the CoreDelegate instance are looked up
 * again on every access.
 */
package com.instabug.library.sessioncontroller

import androidx.annotation.VisibleForTesting
import com.instabug.library.CoreDelegate
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.util.InstabugSDKLogger

internal object ManualSessionControl {

    @JvmStatic
    internal fun isManualSessionControlEnabled(): Boolean = sessionConfigs.isControlSessionManuallyEnabled

    @JvmStatic
    internal fun startManualSession() {
        if (!isManualSessionControlEnabled()) {
            "Manual session control feature is disabled, start a new session call is ignored!".logError()
            return
        }

        // Prevents overlapping sessions: a start is ignored while any session is running.
        if (InstabugCore.getRunningSession() != null) {
            "Current session must end before starting a new one, start a new session call is ignored!".logError()
            return
        }

        @Suppress("DEPRECATION")
        CoreInstance
            .startSession(true)

        // Emitted after the core session is started, so listeners see the event only once the
        // session exists.
        SessionManager.emit(SessionEvent.Start(true))
    }

    @JvmStatic
    internal fun endManualSession() {
        if (!isManualSessionControlEnabled()) {
            "Manual session control feature is disabled, end a session call is ignored!".logError()
            return
        }

        // Ending with no running session is ignored rather than emitting a Stop event.
        if (InstabugCore.getRunningSession() == null) {
            "There is no running session to end, end a session call is ignored!".logError()
            return
        }

        CoreInstance.endSession()

        SessionManager.emit(SessionEvent.Stop())
    }

    private fun String.logError() = InstabugSDKLogger.e("IBG-Core", this)

    /**
     * Resolved through the service locator on each read, so a replaced provider takes effect
     * immediately.
     */
    private val sessionConfigs: ManualSessionControlConfigProvider
        get() = SessionControllerServiceLocator.getConfigProvider()

    private val CoreInstance: CoreDelegate @VisibleForTesting get() = CoreDelegate.getInstance()
}
