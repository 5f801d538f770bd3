/*
 * Contract for reacting to frustrating-experience events, one event per call.
 */
package com.instabug.bug.proactivereporting

import com.instabug.library.frustratingexperience.FrustratingExperienceEvent

internal interface FrustratingExperienceEventsHandler {
    fun handle(event: FrustratingExperienceEvent)
}
