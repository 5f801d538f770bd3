package com.instabug.library.sessionV3.providers

import com.instabug.library.model.v3Session.IBGSessionData

/** A part's data for finished sessions, collected when they are sent and dropped once they are. */
interface FeatureSessionDataController {
    fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData>
    fun dropSessionData(sessionsIds: List<String>)

    /** Of the given finished sessions, those whose data this part holds complete; the others wait. */
    fun filterReadySessions(sessionsIds: List<String>): List<String> = sessionsIds
}

/** A part (its plugin, or a component of the core) that has session data to send. */
interface FeatureSessionDataControllerHost {
    val sessionDataController: FeatureSessionDataController
}
