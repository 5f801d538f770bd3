/*
 * Uploads one crash's metadata on the supplied executor and gives the caller a Future whose
 * Runnable holds the follow-up work. When settings report a rate limit, no request is made and the
 * Runnable only deletes the crash locally. Otherwise a deferred callback is passed to the crash
 * service. On success the returned token is stored on the crash, the metadata callback is
 * notified, and the new state is either saved or the crash is deleted. A rate-limit failure
 * records the limit period and deletes the crash.
 */
package com.instabug.crash.network

import android.content.ContentValues
import android.content.Context
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash
import com.instabug.crash.settings.CrashSettings
import com.instabug.crash.utils.deleteCrash
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.request.DeferredCallBack
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.TimeUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class CrashMetadataImmediateUploaderImpl(
    private val executorService: ExecutorService,
    private val context: Context,
    private val crashService: CrashesService,
    private val crashSettings: CrashSettings,
) : CrashMetadataImmediateUploader {

    /**
     * Returns at once; the Future completes when upload has run on the executor, so calling get()
     * on it blocks until the request path below finishes.
     */
    override fun invoke(crash: Crash): Future<Runnable> =
        executorService.submit(Callable { upload(crash) })

    private fun upload(crash: Crash): Runnable {
        if (crashSettings.isRateLimited) {
            // Nothing is sent here, and the crash is deleted only when the caller runs the
            // returned Runnable.
            return Runnable { handleRateLimit(crash) }
        }

        return createDeferredFutureCallBack(crash).also {
            // Marks a request as started; onImmediateCrashSent sets it back to 0 on success, while
            // failures leave it set.
            crashSettings.lastRequestStartedAt = TimeUtils.currentTimeMillis()
            InstabugSDKLogger.d(
                "IBG-CR",
                "Uploading crash: ${crash.id} is handled: ${crash.isHandled}",
            )

            crashService.reportCrash(crash, it, false)

            // The callback's get() supplies the Runnable that becomes the result of the Future
            // returned by invoke.
            it.completeIfNotCompleted()
        }.get()
    }

    private fun createDeferredFutureCallBack(crash: Crash): DeferredCallBack<String, Throwable> {
        return object : DeferredCallBack<String, Throwable>() {
            override fun deferredOnSucceeded(response: String?) {
                onUploadSucceeds(crash, temporaryServerToken = response)
            }

            override fun deferredOnFailed(error: Throwable) {
                onUploadFails(crash, error)
            }
        }
    }

    private fun onUploadSucceeds(crash: Crash, temporaryServerToken: String?) {
        // A null response is only logged, so the crash keeps its old token and state both in
        // memory and in the database.
        if (temporaryServerToken != null) {
            if (hasRateLimitedPrefix(temporaryServerToken)) {
                // A token with the rate-limited prefix still counts as sent and is reported to the
                // callback, but the crash is then deleted instead of being cached.
                onImmediateCrashSent(crash, temporaryServerToken)
                context.deleteCrash(crash)
            } else {
                onImmediateCrashSent(crash, temporaryServerToken)
                // Must run after onImmediateCrashSent, because cacheChanges reads the token that
                // call has just stored on the crash.
                cacheChanges(crash)
            }
        } else {
            InstabugSDKLogger.v(
                "IBG-CR",
                "Crash uploading response was null, aborting...",
            )
        }
    }

    private fun cacheChanges(crash: Crash) {
        val id = crash.id
        val token = crash.temporaryServerToken
        token?.let {
            val values = createUpdateContentValues(it)
            CrashReportsDbHelper.update(id, values)
        }
    }

    private fun createUpdateContentValues(token: String?): ContentValues {
        return ContentValues().apply {
            put(
                "temporary_server_token",
                token,
            )
            put(
                "crash_state",
                Crash.CrashState.LOGS_READY_TO_BE_UPLOADED.name,
            )
        }
    }

    private fun onUploadFails(crash: Crash, error: Throwable) {
        // Only a RateLimitedException changes state; any other error is just logged and the crash
        // is left stored.
        when (error) {
            is RateLimitedException -> {
                crashSettings.limitedUntil = error.period
                handleRateLimit(crash)
            }

            else -> {
                InstabugSDKLogger.d(
                    "IBG-CR",
                    "Something went wrong while uploading crash",
                )
            }
        }
    }

    private fun handleRateLimit(crash: Crash) {
        context.deleteCrash(crash)
        val message = String.format(
            "You've reached the maximum number of requests in %s. You can read more about our rate limiting policy at this link: https://docs.instabug.com/docs/rate-limits",
            "Crashes",
        )
        InstabugSDKLogger.d("IBG-CR", message)
    }

    private fun onImmediateCrashSent(crash: Crash, token: String) {
        crashSettings.lastRequestStartedAt = 0
        crashSettings.lastCrashTime = TimeUtils.currentTimeMillis()
        InstabugSDKLogger.d(
            "IBG-CR",
            "crash uploaded successfully",
        )

        crash.update(token)
        notifyCrashMetadataCallback(crash)
    }

    private fun notifyCrashMetadataCallback(crash: Crash) {
        val metadata = CommonsLocator.crashMetadataMapper.toMetadata(crash)
        CommonsLocator.crashMetadataCallback.onCrashSent(metadata)
    }

    private fun Crash.update(token: String) {
        temporaryServerToken = token
        crashState = Crash.CrashState.LOGS_READY_TO_BE_UPLOADED
    }
}
