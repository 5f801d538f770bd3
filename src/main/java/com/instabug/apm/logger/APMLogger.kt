package com.instabug.apm.logger

import com.instabug.library.util.InstabugSDKLogger

/** APM logs that need no configuration: messages for the app developer and internal SDK notes. */
object APMLogger {
    const val TAG = "IBG-APM"

    @JvmStatic
    fun e(message: String) = InstabugSDKLogger.e(TAG, message)

    @JvmStatic
    fun w(message: String) = InstabugSDKLogger.w(TAG, message)

    @JvmStatic
    fun i(message: String) = InstabugSDKLogger.i(TAG, message)

    @JvmStatic
    fun d(message: String) = InstabugSDKLogger.d(TAG, message)

    @JvmStatic
    fun logSDKProtected(message: String) = InstabugSDKLogger.v(TAG, message)

    @JvmStatic
    fun logSDKWarning(message: String) = InstabugSDKLogger.w(TAG, message)

    @JvmStatic
    fun logSDKError(message: String) = InstabugSDKLogger.e(TAG, message)
}
