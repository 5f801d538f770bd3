package com.instabug.apm.compose.compose_spans

internal interface ComposeSpansManager {
    fun setSDKEnabled(isEnabled: Boolean)

    /**
     * call this method to start main listening
     */
    fun start()

    /**
     * call this method when APM state get update to update internal state of sdk
     */
    fun onStateChanged()
}
