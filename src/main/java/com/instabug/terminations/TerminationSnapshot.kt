package com.instabug.terminations

import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.settings.SettingsManager
import java.io.Serializable

interface TerminationSnapshot : Serializable {

    /**
     * Identifier of the session instance to which this termination snapshot belongs.
     * Since legacy terminations do not have this field, it can be null.
     * Callers should use [getCompositeSessionId] instead.
     */
    val sessionCompositeId: String?

    companion object {
        /**
         * Safely extracts the composite session ID.
         *
         * This method handles both legacy data (which may lack the ID) and new format data.
         *
         * @param oldSnapshot loaded snapshot
         * @return The composite Id of the session.
         */
        fun getCompositeSessionId(oldSnapshot: TerminationSnapshot?): String? =
            oldSnapshot?.sessionCompositeId ?: run {
                val runningSession = InstabugCore.getRunningV3Session()
                val appId = SettingsManager.getInstance().appToken

                if (runningSession != null && appId != null)
                    IBGSessionMapper.getCompositeSessionId(runningSession, appId)
                else null
            }
    }
}
