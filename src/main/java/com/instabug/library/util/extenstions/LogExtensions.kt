/*
 * Kotlin shorthands that send messages to InstabugSDKLogger under the core tag unless another tag
 * is given. logInfo and logDebug both log at debug level.
 */
@file:JvmName("LogExtensions")

package com.instabug.library.util.extenstions

import com.instabug.library.util.InstabugSDKLogger

private const val CORE_TAG = "IBG-Core"

fun String.logWarning(tag: String = CORE_TAG) = InstabugSDKLogger.w(tag, this)

fun String.logVerbose(tag: String = CORE_TAG) = InstabugSDKLogger.v(tag, this)

fun String.logWithTag(tag: String) = InstabugSDKLogger.d(tag, this)

fun logInfo(message: String, tag: String = CORE_TAG) = InstabugSDKLogger.d(tag, message)

fun logDebug(message: String, tag: String = CORE_TAG) = InstabugSDKLogger.d(tag, message)

/** Logs the failure of this result, if any, after [message]; gives the result back. */
fun <T> Result<T>.logError(message: String, tag: String = CORE_TAG): Result<T> = onFailure {
    // Puts the message before the error's own text via constructErrorMessage, and passes the
    // throwable on for its stack trace.
    InstabugSDKLogger.e(tag, constructErrorMessage(message, it), it)
}
