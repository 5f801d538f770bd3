package com.instabug.library.sessionV3.cache

import com.instabug.library.model.v3Session.IBGSession
import com.instabug.library.sessionV3.manager.SessionManager

/** The V3 sessions the core still holds: the running one and the finished ones not yet sent. */
fun interface SessionCacheManager {
    fun querySessions(): List<IBGSession>

    companion object : SessionCacheManager {
        override fun querySessions(): List<IBGSession> = SessionManager.heldSessions()
    }
}
