package com.instabug.apm.appflow.configuration

interface AppFlowConfigurationProvider {
    var featureEnabled: Boolean
    var attributesEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var attributesStoreLimit: Int
    var idlingTimeThresholdMs: Int

    /** APM is enabled and the backend enabled flows. */
    val enabled: Boolean

    fun reset()
}
