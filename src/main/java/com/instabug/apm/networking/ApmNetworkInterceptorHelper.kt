package com.instabug.apm.networking

import com.instabug.apm.di.ServiceLocator

/** What the network interceptors ask before capturing. */
object ApmNetworkInterceptorHelper {

    /** Set once the app installs the SDK's network interception (its OkHttp interceptor or listener). */
    @Volatile
    private var pluginInstalled = false

    @JvmStatic
    fun onPluginInstalled() {
        pluginInstalled = true
    }

    @JvmStatic
    fun isPluginFlagEnabled(): Boolean = pluginInstalled

    @JvmStatic
    fun isNetworkSpansEnabled(): Boolean =
        ServiceLocator.getNetworkInterceptionConfigurationProvider()?.isNetworkSpansEnabled() ?: false
}
