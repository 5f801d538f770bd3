package com.instabug.crash

import android.content.Context
import com.instabug.commons.logging.logError
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.early_crash.EarlyUncaughtExceptionHandlingDelegate
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.library.Instabug

/**
 * The app's default uncaught exception handler while the SDK captures crashes: the crash is
 * reported (as an early crash before the SDK is built), then the handler it replaced runs.
 */
class InstabugUncaughtExceptionHandler private constructor(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        runCatching {
            val ctx = Instabug.getApplicationContext() ?: return@runCatching
            val parser = ReportCreationHelper.parseCrashDetails(thread, throwable) ?: return@runCatching
            when {
                Instabug.isBuilt() -> if (CrashReportingUtility.isCrashReportingEnabled()) {
                    ImmediateSyncUncaughtExceptionHandlerDelegate.Factory().create()(parser, ctx)
                }
                EarlyCrashesServiceLocator.configurationsProvider.isEarlyCrashesEnabled ->
                    EarlyUncaughtExceptionHandlingDelegate.Factory().buildWithDefaults()(parser, ctx)
            }
        }.onFailure { logError("Error while handling an uncaught exception", it) }
        previousHandler?.uncaughtException(thread, throwable)
    }

    companion object {
        /** Makes the SDK's handler the default one, keeping the current default as the next. */
        @JvmStatic
        @Synchronized
        fun install() {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            if (current !is InstabugUncaughtExceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(InstabugUncaughtExceptionHandler(current))
            }
        }

        @JvmStatic
        fun cacheCrash(context: Context, crash: Crash) {
            CrashReportsDbHelper.insert(context, crash)
        }
    }
}
