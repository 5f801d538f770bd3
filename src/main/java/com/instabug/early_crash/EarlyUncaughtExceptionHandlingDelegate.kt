/*
 * Handles an uncaught exception that occurs early in the SDK's life. It builds an EarlyCrash from
 * the parsed crash and thread details plus an early device state, maps it to JSON, caches it, and
 * optionally uploads it at once. The upload is started before the save. The handler then waits up
 * to uploadTimeOutSeconds for the upload's result and runs any Runnable it returns. Factory wires
 * the delegate to the service locator's shared instances.
 */
package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.IUncaughtExceptionHandlingDelegate
import com.instabug.commons.logging.logError
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.configurations.IEarlyCrashesConfigProvider
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.early_crash.model.EarlyCrash
import com.instabug.early_crash.network.SingleEarlyCrashUploader
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import com.instabug.library.model.State
import com.instabug.library.util.TimeUtils
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class EarlyUncaughtExceptionHandlingDelegate(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val mapper: Mapper<EarlyCrash, JSONObject>,
    private val configurationProvider: IEarlyCrashesConfigProvider,
    private val uploader: SingleEarlyCrashUploader<Future<Runnable?>>,
    private val uploadTimeOutSeconds: Long = 3
) : IUncaughtExceptionHandlingDelegate {

    /**
     * Returns null when immediate sync is off, so invoke skips the wait. Otherwise the uploader
     * runs with immediate cache mode and no success handler.
     */
    private fun uploadCrashIfPossible(id: Long, crashJson: JSONObject): Future<Runnable?>? {
        return if (configurationProvider.immediateSyncEnabled) {
            uploader(
                id = id.toString(),
                jsonObject = crashJson,
                cacheExecMode = ExecutionMode.immediate,
                successHandler = null
            )
        } else null
    }

    override fun invoke(parser: CrashDetailsParser, ctx: Context) {
        val crash = EarlyCrash(
            id = TimeUtils.currentTimeMillis(),
            message = parser.crashDetails.toString(),
            threadsDetails = parser.threadsDetails.toString(),
            state = State.Builder(ctx).buildEarlyState()
        )

        val (id, jsonRes) = crash.id to mapper.map(crash)
        // The JSON is serialized once, so the cached copy is a separate JSONObject parsed from
        // this string rather than the instance handed to the uploader.
        val res = jsonRes.toString()

        val future = uploadCrashIfPossible(id, jsonRes)
        cacheHandler.save(id, JSONObject(res))

        // Waits at most uploadTimeOutSeconds (3 by default). A timeout, an interruption or an
        // upload failure is caught here: ExecutionException goes to diagnostics, and anything else
        // is only logged. A null future skips the wait, and a null result skips the run.
        res.runCatching {
            future?.let {
                it
                    .get(uploadTimeOutSeconds, TimeUnit.SECONDS)
                    ?.run()
            }
        }.onFailure { throwable ->
            when (throwable) {
                is ExecutionException -> IBGDiagnostics.reportNonFatalAndLog(throwable, "Failed to sync most recent early crash", "IBG-CR")
                else -> logError("Failed to sync most recent early crash", throwable)
            }
        }
    }

    internal class Factory {
        /**
         * Builds the delegate from EarlyCrashesServiceLocator and keeps the default 3-second
         * upload timeout.
         */
        fun buildWithDefaults(): EarlyUncaughtExceptionHandlingDelegate {
            with(EarlyCrashesServiceLocator) {
                return EarlyUncaughtExceptionHandlingDelegate(
                    cacheHandler = cacheHandler,
                    mapper = earlyCrashToJsonMapper,
                    configurationProvider = configurationsProvider,
                    uploader = asynchronousSingleCrashUploader
                )
            }
        }
    }
}
