/*
 * Gates developer-facing logs by the configured APM log level and passes SDK-internal logs
 * straight to APMLogger or InstabugSDKLogger under the APM tag. The level is read from the
 * configuration provider on every call, so a change in configuration takes effect with the next
 * message.
 */
package com.instabug.apm.logger.internal

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.APMLogger
import com.instabug.library.util.InstabugSDKLogger

/**
 * Logs for the app developer, kept to the APM log level of the configuration
 * (0 none, 1 error, 2 warning, 3 info, 4 debug), and internal SDK logs.
 */
class Logger(private val configurationProvider: APMConfigurationProvider) {

    /**
     * A message passes when the configured level is at least the method's own level: with logLevel
     * 2, e and w print while i and d stay silent, and with 0 nothing prints.
     */
    private fun allows(level: Int) = configurationProvider.logLevel >= level

    fun e(message: String) { if (allows(LEVEL_ERROR)) APMLogger.e(message) }

    fun w(message: String) { if (allows(LEVEL_WARNING)) APMLogger.w(message) }

    fun i(message: String) { if (allows(LEVEL_INFO)) APMLogger.i(message) }

    fun d(message: String) { if (allows(LEVEL_DEBUG)) APMLogger.d(message) }

    fun logSDKProtected(message: String) = APMLogger.logSDKProtected(message)

    fun logSDKWarning(message: String) = APMLogger.logSDKWarning(message)

    fun logSDKError(message: String) = APMLogger.logSDKError(message)

    fun logSDKError(message: String, throwable: Throwable) =
        InstabugSDKLogger.e(APMLogger.TAG, message, throwable)

    fun logSDKErrorProtected(message: String, throwable: Throwable?) =
        InstabugSDKLogger.v(APMLogger.TAG, "$message: ${throwable?.message}")

    fun logSDKErrorWithStackTrace(message: String, throwable: Throwable) =
        InstabugSDKLogger.e(APMLogger.TAG, message, throwable)

    /**
     * Unlike the other logSDK methods, this one goes through d, so the debug level gates it.
     */
    fun logSDKDebug(message: String) = d(message)

    companion object {
        const val LEVEL_NONE = 0
        const val LEVEL_ERROR = 1
        const val LEVEL_WARNING = 2
        const val LEVEL_INFO = 3
        const val LEVEL_DEBUG = 4
    }
}
