@file:JvmName("DefensiveRunnables")

package com.instabug.library.util.threading

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

/** Logs an error a background task caught instead of letting it crash the app. */
fun defensiveLog(throwable: Throwable, message: String? = null) =
    InstabugSDKLogger.e("IBG-Core", message ?: "Error in a background task", throwable)

/** Reports an out-of-memory error a background task caught. */
fun reportOOM(error: OutOfMemoryError) = IBGDiagnostics.reportNonFatal(error, "OOM in a background task: ${error.message}")
