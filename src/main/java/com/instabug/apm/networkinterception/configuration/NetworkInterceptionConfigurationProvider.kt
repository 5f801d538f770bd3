package com.instabug.apm.networkinterception.configuration

internal interface NetworkInterceptionConfigurationProvider {

    // region isEnabled
    fun isNativeInterceptionEnabled(): Boolean

    /**
     * Returns `true` if CP Native interception is enabled
     */
    fun isCPNativeInterceptionEnabled(): Boolean

    /**
     * Returns `true` if implementation of the network interception using URL.openConnection()
     * interception api is enabled
     */
    fun isUrlConnectionInterceptionEnabled(): Boolean

    /**
     * Returns `true` if network spans are enabled
     */
    fun isNetworkSpansEnabled(): Boolean

    fun isGrpcInterceptionEnabled(): Boolean
    fun isKeywordSanitizationEnabled(): Boolean
    //endregion

    // region setters
    fun setNetworkSpansFeatureEnabled(isEnabled: Boolean)
    fun setCpNativeInterceptionFeatureEnabled(isEnabled: Boolean)
    fun setKeywordSanitizationFeatureEnabled(isEnabled: Boolean)
    fun setIBGSanitizationKeywords(keywords: Set<String>)
    //endregion

    fun getIBGSanitizationKeywords(): Set<String>

    fun resetIBGSanitizationKeywords()

    /**
     * Resets all the feature flags back to default values
     */
    fun reset()
}
