package com.instabug.apm.lifecycle

import com.instabug.apm.cache.model.AppLaunchCacheModel

interface AppLaunchModelFactory {
    /** The app launch of [type] ("cold", "warm", "hot") from the captured stages, or null when it didn't reach its start stage. */
    fun createAppLaunchModelIfPossible(
        screenName: String,
        type: String,
        appLaunchDataRepository: AppLaunchDataRepository
    ): AppLaunchCacheModel?
}
