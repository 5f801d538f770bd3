package com.instabug.apm.uitrace.manager

/**
 * Manager responsible for managing UI Trace Activity Callbacks, like hooking it to the Activity lifecycle.
 * */
internal interface UiTracesManager {

    /**
     * Starts if UiTrace feature is enabled, this call is asynchronous.
     * */
    fun start()

    /**
     * Starts If UiTrace feature is enabled
     * */
    fun startSynchronous()

    /**
     * Ends all running UiTraces
     * */
    fun endAll()

    /**
     * Called when the APM state is changed.
     * */
    fun onStateChanged()

    /**
     * called when a new screen is detected
     **/
    fun onScreenChanged(screenName: String, timeStampMicro: Long, uiTraceId: Long)

    fun onScreenChangedSync(screenName: String, timeStampMicro: Long, uiTraceId: Long)

}
