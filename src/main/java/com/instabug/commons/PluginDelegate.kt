package com.instabug.commons

import android.content.Context
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/**
 * A base interface for all plugin "delegate" interfaces, plugin interfaces can
 * extend this to "fill" its implementations, the meaning of this is that using this
 * interface is an alternative to listening to SDK events by implementing
 * [IBGSdkCoreEventSubscriber].
 *
 */
interface PluginDelegate {
    /**
     * Optionally use to [init] your SDK main components before [start] is called
     */
    fun init(context: Context)

    /**
     * Optionally use to re/start your SDK one-time operations/components after [init] is called
     */
    fun start(context: Context)

    /**
     * Use to stop your SDK and all its components here.
     */
    fun stop()

    /**
     * Use to wake your sdk components as needed here after [sleep] call, [start] won't be called.
     */
    fun wake()

    /**
     * Use to sleep your sdk components here
     */
    fun sleep()

    /**
     * Use to handle and react to SDK core events here if you didn't implement [IBGSdkCoreEventSubscriber]
     */
    fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent)
}
