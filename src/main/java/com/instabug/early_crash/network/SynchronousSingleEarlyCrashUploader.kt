/*
 * Uploads one cached early crash report with a blocking request and hands back a Runnable that
 * holds the follow-up work for that outcome, rather than doing that work itself. invoke checks the
 * rate limit first; otherwise syncCrash builds the request, runs it on the calling thread and
 * completes a future with a Runnable chosen by the callback. Running that Runnable deletes the
 * cached crash and updates the timing values in CrashSettings. Any exception thrown along the way
 * is reported and turns the result into null.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.SimpleCompletableFuture
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Running an Uploaded value applies the cache and settings changes for the outcome; nothing is
 * changed until the caller runs it.
 */
private typealias Uploaded = Runnable

/**
 * this class represents an uploader for early crashes to the server
 * it does synchronous requests to push the early crashes, and is expected to be run on the
 * upload thread
 * it uses an {@link IEarlyCrashCacheHandler} to handle what happens with the crashes depending
 * on the execution status
 * @param cacheHandler handles the caching of early crashes
 * @param requestFactory creates the actual request to push to the server
 * @param networkManager does the single synchronous request to the server
 * @param crashSettings is used to toggle rate-limiting and find the last crash reporting time
 */
internal class SynchronousSingleEarlyCrashUploader(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val requestFactory: ParameterizedFactory<Request?, JSONObject>,
    private val networkManager: NetworkManager,
    private val crashSettings: CrashSettings
) : SingleEarlyCrashUploader<Uploaded?> {

    override operator fun invoke(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)?
    ): Uploaded? {
        // Any exception in this block, including one from get(), is reported and makes the result
        // null.
        return runCatching {
            if (crashSettings.isRateLimited()) {
                // While rate limited no request is sent, and the returned action only deletes the
                // cached crash.
                return@runCatching Uploaded { handleRateLimit(id, cacheExecMode) }
            }

            // get() returns at once here because syncCrash completes the future on every path
            // before returning it.
            syncCrash(
                id = id,
                crashJson = jsonObject,
                cacheExecMode = cacheExecMode,
                successHandler
            )
                .get()
        }.getOrReportError(null, "Error while syncing early crashes", true)
    }

    private fun syncCrash(
        id: String,
        crashJson: JSONObject,
        cacheExecMode: ExecutionMode,
        successHandler: ((RequestResponse?) -> Unit)?
    ): Future<Uploaded> {
        val future = SimpleCompletableFuture<Uploaded>()

        // With no request to send, the future completes with a no-op action, so the cached crash
        // is kept.
        val syncRequest = requestFactory.create(crashJson)
            ?: return future.also {
                it.complete(Uploaded { })
            }

        // Records when the request started; onSyncSuccess resets this to 0.
        crashSettings.setLastRequestStartedAt(TimeUtils.currentTimeMillis())

        // The request runs on the current thread, so a callback is expected to complete the future
        // before this call returns.
        networkManager.doRequestOnSameThread(
            1,
            syncRequest,
            true,
            object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(responseBody: RequestResponse?) {
                    future.complete(
                        Uploaded {
                            // The cache is cleared and settings updated before the caller's
                            // successHandler sees the response.
                            onSyncSuccess(id, responseBody, cacheExecMode)
                            successHandler?.invoke(responseBody)
                        }
                    )
                }

                override fun onFailed(error: Throwable?) {
                    future.complete(
                        Uploaded { onSyncFailure(id, error, cacheExecMode) }
                    )
                }
            }
        )

        // If neither callback completed the future, a no-op action is used so the later get() does
        // not wait forever.
        if (future.isDone.not())
            future.complete(Uploaded { })

        return future
    }

    private fun onSyncSuccess(
        crashId: String,
        responseBody: RequestResponse?,
        cacheExecMode: ExecutionMode
    ) {
        cacheHandler.delete(crashId, cacheExecMode)
        // Resetting to 0 marks that no request is in flight.
        crashSettings.setLastRequestStartedAt(0)

        logVerbose("reporting EarlyCrash request Succeeded, Response code: ${responseBody?.responseCode}")

        crashSettings.setLastCrashTime(TimeUtils.currentTimeMillis())
    }

    private fun onSyncFailure(
        crashId: String,
        error: Throwable?,
        cacheExecMode: ExecutionMode
    ) {
        // Only a rate-limit error removes the cached crash; any other error is just reported,
        // leaving the crash cached for a later attempt.
        when (error) {
            is RateLimitedException -> handleRateLimitResponse(crashId, cacheExecMode, error)
            else -> IBGDiagnostics.reportNonFatalAndLog(
                error,
                "Reporting early crash got an error ${error?.message}",
                "IBG-CR"
            )
        }
    }

    private fun handleRateLimitResponse(
        crashId: String,
        cacheExecMode: ExecutionMode,
        exception: RateLimitedException
    ) {
        // Stores the period carried by the response so that isRateLimited can stop later uploads
        // early in invoke.
        crashSettings.setLimitedUntil(exception.period)
        handleRateLimit(crashId, cacheExecMode)
    }

    private fun handleRateLimit(crashId: String, cacheExecMode: ExecutionMode) {
        // A rate-limited crash is dropped from the cache instead of being kept for retry.
        cacheHandler.delete(crashId, cacheExecMode)

        InstabugSDKLogger.d(
            "IBG-CR",
            "You've reached the maximum number of requests in Crashes." +
                    " You can read more about our rate limiting policy at this link:" +
                    " https://docs.vendor.example/docs/rate-limits"
        )
    }
}
