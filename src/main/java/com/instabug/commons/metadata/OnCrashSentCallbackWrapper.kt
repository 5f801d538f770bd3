/*
 * Passes crash-sent notifications on to the app's registered callback on an IO thread, and only
 * when the crash configuration enables the metadata callback. The configuration and the callback
 * are looked up at call time, so later registration or config changes take effect.
 */
package com.instabug.commons.metadata

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.OnCrashSentCallback
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.CrashMetadata
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider

internal object OnCrashSentCallbackWrapper : OnCrashSentCallback {

    private val configurationsProvider: CrashConfigurationProvider
        get() = CrashesServiceLocator.crashConfigurationProvider

    private val userCallback: OnCrashSentCallback?
        get() = CommonsLocator.getUserCrashMetadataCallback()

    override fun onCrashSent(crashMetaData: CrashMetadata) {
        // The callback runs off the caller's thread, so a slow or throwing user callback cannot
        // block or break the sending path. Any failure is logged instead.
        PoolProvider.postIOTask {
            try {
                if (configurationsProvider.isCrashMetaDataCallbackEnabled) {
                    userCallback?.onCrashSent(crashMetaData)
                }
            } catch (t: Throwable) {
                InstabugSDKLogger.e("IBG-CR", "Something went wrong while calling OnCrashSentCallback", t)
            }
        }
    }
}
