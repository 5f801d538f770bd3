/*
 * Uploads every cached early crash, one id at a time, in orderedCaching mode on the given
 * executor. Each upload gets a success handler that maps the payload and server response to
 * CrashMetadata and passes the result to the crash-sent callback. Because each id's failure is
 * caught and reported on its own, a failure for one crash does not stop the others.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.logError
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.OnCrashSentCallback
import com.instabug.crash.models.CrashMetadata
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.RequestResponse
import org.json.JSONObject
import java.util.concurrent.Executor

class NormalEarlyCrashUploaderJob(
    private val cacheHandler: IEarlyCrashCacheHandler,
    private val uploader: SingleEarlyCrashUploader<Runnable?>,
    private val executor: Executor,
    private val metadataMapper: Mapper<Pair<JSONObject, RequestResponse?>, CrashMetadata?>,
    private val crashMetadataCallback: OnCrashSentCallback,
) : IEarlyCrashUploaderJob {

    private fun syncCrashWithId(id: String) = runCatching {
        // The payload is read again by id. If the read returns null, the error is logged and that
        // id is skipped.
        val jsonObject = cacheHandler.get(id, ExecutionMode.orderedCaching)

        if (jsonObject != null)
            uploader.invoke(id, jsonObject, ExecutionMode.orderedCaching) {
                // The Runnable the uploader returns is run at once on this executor thread.
                notifyCrashUploaded(jsonObject, it)
            }?.run()
        else
            logError("Something went wrong retrieving crash with id $id")
    }.runOrReportError("Something went wrong retrieving crash with id $id", true)

    private fun notifyCrashUploaded(jsonObject: JSONObject, response: RequestResponse?) =
        metadataMapper.map(jsonObject to response)?.let(crashMetadataCallback::onCrashSent)

    override fun invoke() {
        executor.execute {
            runCatching {
                // The ids are read once. An error here is reported, and no crash is uploaded.
                cacheHandler.getIds(ExecutionMode.orderedCaching).forEach(::syncCrashWithId)
            }.runOrReportError("Something went wrong while retrieving crashes", true)
        }
    }
}
