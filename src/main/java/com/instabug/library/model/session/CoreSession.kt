package com.instabug.library.model.session

import com.instabug.library.model.common.Session

/** The core's session: from the app's first activity in the foreground to its going to the background. */
data class CoreSession(
    private val id: String,
    private val os: String,
    private val appVersion: String?,
    private val uuid: String,
    private val startTimestampMicros: Long,
    private val startNanoTime: Long
) : Session {
    override fun getId() = id
    override fun getOs() = os
    override fun getAppVersion() = appVersion
    override fun getUuid() = uuid
    override fun getStartTimestampMicros() = startTimestampMicros
    override fun getStartNanoTime() = startNanoTime
    override fun getVersion() = VERSION

    companion object {
        const val VERSION = "V3"
    }
}
