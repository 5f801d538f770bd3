/*
 * Two lookups passed to the rating dialog components: whether a V3 session is running, read from
 * SessionManager.currentSession, and whether the app is in the foreground, read from InstabugCore.
 */
package com.instabug.library.sessionV3.providers

import com.instabug.library.core.InstabugCore
import com.instabug.library.sessionV3.manager.SessionManager

internal fun interface SessionDataProvider {
    fun isSessionActive(): Boolean
}

internal fun interface AppDataProvider {
    fun isAppInForeground(): Boolean
}

internal object V3SessionDataProvider : SessionDataProvider, AppDataProvider {
    override fun isSessionActive() = SessionManager.currentSession != null
    override fun isAppInForeground() = InstabugCore.isAppOnForeground()
}
