package com.instabug.library.tracking

/** How many of the app's activities are started now. */
interface StartedActivitiesCounter {
    val count: Int
}
