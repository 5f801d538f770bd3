/*
 * Holds the manual session control flag, persisted in core preferences under
 * "ibg_control_session_manually" with a default of false. applyConfig overwrites the flag from a
 * JSON configuration and then reacts to the change. Switching from off to on ends a running
 * session. Switching from on to off with no running session starts an automatic one. The flag is
 * stored before reacting because ManualSessionControl.endManualSession checks it again.
 */
package com.instabug.library.sessioncontroller

import com.instabug.library.CoreDelegate
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.manager.SessionManager
import org.json.JSONObject

internal object ManualSessionControlConfig : ManualSessionControlConfigProvider {
    /**
     * Java callers see the setter as persistControlSessionManuallyEnabled.
     */
    @set:JvmName("persistControlSessionManuallyEnabled")
    private var controlSessionManuallyEnabled: Boolean by corePref("ibg_control_session_manually", false)

    override var isControlSessionManuallyEnabled: Boolean
        get() = controlSessionManuallyEnabled
        /**
         * The public property is read-only outside this object; writes go through
         * setControlSessionManuallyEnabled.
         */
        private set(value) {
            controlSessionManuallyEnabled = value
        }

    internal fun setControlSessionManuallyEnabled(isEnabled: Boolean) {
        isControlSessionManuallyEnabled = isEnabled
    }

    override fun applyConfig(configObject: JSONObject?) {
        // A null object or a missing key yields false, which turns manual control off.
        val isControlSessionEnabled = configObject?.optBoolean("control_session_manually", false) ?: false
        val oldValue = isControlSessionManuallyEnabled

        setControlSessionManuallyEnabled(isControlSessionEnabled)

        when {
            // Off-to-on transition while a session runs. endManualSession passes its own flag
            // check only because the new value is already stored.
            isControlSessionEnabled != oldValue &&
                !oldValue &&
                InstabugCore.getRunningSession() != null -> {
                // Manual session control has just been enabled remotely, End the current session,
                // and the user has to control it.
                ManualSessionControl.endManualSession()
            }

            // On-to-off transition with no running session. If a session is still running, nothing
            // is started.
            isControlSessionEnabled != oldValue &&
                oldValue &&
                InstabugCore.getRunningSession() == null -> {
                // Manual session control has just been disabled remotely,
                // and Instabug should control the session automatically.
                CoreDelegate.getInstance().startAutomaticSession()

                SessionManager.emit(SessionEvent.Start())
            }
            else -> {
                // Do nothing.
            }
        }
    }
}
