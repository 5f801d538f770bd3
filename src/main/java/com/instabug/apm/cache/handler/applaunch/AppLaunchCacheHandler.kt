package com.instabug.apm.cache.handler.applaunch

import com.instabug.apm.cache.model.AppLaunchCacheModel

interface AppLaunchCacheHandler {
    /** The new row id, or -1. */
    fun insertAppLaunch(sessionId: String, appLaunch: AppLaunchCacheModel): Long
    fun getAppLaunchesForSession(sessionId: String): List<AppLaunchCacheModel>

    /** Keeps the newest [limit] launches of [type] in the session; gives how many were dropped. */
    fun trimAppLaunchesToLimit(sessionId: String, limit: Long, type: String): Int

    /** Keeps the newest [limit] launches of [type] over all sessions. */
    fun trimAppLaunchesToLimit(limit: Long, type: String)
    fun removeAll()
    fun removeAppLaunches(sessionId: String)
    fun updateAppLaunch(appLaunch: AppLaunchCacheModel)
}
