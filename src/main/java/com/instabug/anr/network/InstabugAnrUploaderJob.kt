/*
 * Uploads each cached ANR on the CRASH network queue, one request at a time on the job's thread,
 * and deletes the row once the server accepts it. While crash settings report a rate limit, cached
 * ANRs are deleted without being sent, and a rate-limited response sets that limit. A report that
 * fails for another reason stays cached for the next start. The job is a lazily created singleton.
 */
package com.instabug.anr.network

import com.instabug.anr.cache.AnrReportsDbHelper
import com.instabug.anr.model.Anr
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logDebug
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject

/** Sends the cached ANRs (POST /crashes/anr) and deletes each one sent. */
class InstabugAnrUploaderJob private constructor() : InstabugNetworkJob() {

    override fun start() = enqueueJob("CRASH") {
        AnrReportsDbHelper.retrieveAll().forEach { anr ->
            if (CrashSettings.getInstance().isRateLimited) return@forEach AnrReportsDbHelper.delete(anr.id).let { }
            NetworkManager().doRequestOnSameThread(1, request(anr), true, object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(response: RequestResponse?) {
                    // The server's id is read from the JSON response body, and becomes null when
                    // the body is not a String.
                    anr.temporaryServerToken = (response?.responseBody as? String)?.let { JSONObject(it).optString("id") }
                    AnrReportsDbHelper.delete(anr.id)
                    // The token is set before the mapping, so the metadata is built from the
                    // updated Anr.
                    CommonsLocator.getCrashMetadataCallback().onCrashSent(CommonsLocator.crashMetadataMapper.toMetadata(anr))
                }

                override fun onFailed(error: Throwable?) {
                    // The limit period comes from the exception and is stored in crash settings.
                    if (error is RateLimitedException) CrashSettings.getInstance().setLimitedUntil(error.period)
                    logDebug("ANR upload failed: $error")
                }
            })
        }
    }

    /**
     * The body starts from the state JSON, or from an empty object when there is no state; the app
     * token is read only when the request is sent.
     */
    private fun request(anr: Anr) = Request.Builder().method("POST").endpoint("/crashes/anr")
        .tokenProvider { SettingsManager.getInstance().appToken }
        .setRequestBodyJsonObject(JSONObject(anr.state?.toJson() ?: "{}").apply {
            put("title", anr.mainThreadData); put("threads_details", anr.threadsData)
            put("anr_version", anr.anrVersion); put("id", anr.metadata.uuid)
        }).build()

    companion object {
        // Built on the first getInstance call.
        private val sharedInstance by lazy { InstabugAnrUploaderJob() }

        @JvmStatic
        fun getInstance() = sharedInstance
    }
}
