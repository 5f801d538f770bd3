package com.instabug.library.sessionV3.providers

import com.instabug.library.model.v3Session.IBGSessionData

/** A part's data for finished sessions, collected when they are sent and dropped once they are. */
interface FeatureSessionDataController {
    fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData>
    fun dropSessionData(sessionsIds: List<String>)
}

/** A part (its plugin, or a component of the core) that has session data to send. */
interface FeatureSessionDataControllerHost {
    val sessionDataController: FeatureSessionDataController
}
