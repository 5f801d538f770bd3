package com.instabug.bug

import com.instabug.bug.model.Bug

/** The report being written now, and how its flow was dismissed (a [ReportingPluginWrapper] dismiss type). */
class LiveBugManager private constructor() {

    @Volatile
    var bug: Bug? = null

    @Volatile
    var dismissType: Int? = null

    @Volatile
    var recordingDuration: Long = 0

    fun removeBug() {
        bug = null
        dismissType = null
        recordingDuration = 0
    }

    companion object {
        private val INSTANCE = LiveBugManager()

        @JvmStatic
        fun getInstance(): LiveBugManager = INSTANCE
    }
}
