/*
 * On app startup, uploads only the most recently cached early crash, in immediate mode and without
 * a success handler. It waits a limited time for the result.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.logError
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

class AppStartupEarlyCrashUploaderJob(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val uploader: SingleEarlyCrashUploader<Runnable?>,
    private val executor: ExecutorService,
    private val timeoutSeconds: Long,
) : IEarlyCrashUploaderJob {

    override fun invoke() {
        runCatching {
            // The calling thread blocks for up to timeoutSeconds. When the timeout expires, get
            // throws TimeoutException, but the task is not cancelled.
            executor.submit {
                val (id, json) = cacheHandler.getMostRecent() ?: return@submit

                // The Runnable returned by the uploader is run right away on the executor thread,
                // inside the timed task.
                uploader.invoke(id, json, ExecutionMode.immediate, null)?.run()
            }.get(timeoutSeconds, TimeUnit.SECONDS)
        }.onFailure {
            // Only failures thrown inside the task come wrapped in ExecutionException, and those
            // are reported as non-fatal. A timeout or an interruption is only logged.
            if (it is ExecutionException) {
                IBGDiagnostics.reportNonFatalAndLog(it, "Failed to sync most recent early crash", "IBG-CR")
            } else {
                logError("Failed to sync most recent early crash", it)
            }
        }
    }

}
