package com.instabug.library.frustratingexperience

import com.instabug.library.core.eventbus.eventpublisher.AbstractEventPublisher

/** The life of a frustrating experience the SDK detected (e.g. rage clicks), by its internal id. */
sealed class FrustratingExperienceEvent {
    data class Detected(val type: String, val internalId: Long) : FrustratingExperienceEvent()
    data class Synced(val internalId: Long, val externalId: String?) : FrustratingExperienceEvent()
    data class BugReportSaved(val internalId: Long) : FrustratingExperienceEvent()
}

object FrustratingExperienceEventBus : AbstractEventPublisher<FrustratingExperienceEvent>()
