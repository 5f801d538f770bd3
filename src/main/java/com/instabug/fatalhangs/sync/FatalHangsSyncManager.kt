/*
 * Uploads each cached fatal hang in turn as a POST request and deletes it from the cache once the
 * request succeeds. Before each upload the crash settings are checked: a hang met while rate
 * limiting is active is deleted without being sent. A failure caused by rate limiting stores the
 * limit period in the crash settings.
 */
package com.instabug.fatalhangs.sync

import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logDebug
import com.instabug.crash.settings.CrashSettings
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject

fun interface FatalHangsSyncManager {
    fun syncFatalHangs()
}

/** Sends the cached fatal hangs (POST /crashes/fatal_hangs), deleting each one sent. */
class FatalHangsSyncManagerImpl : FatalHangsSyncManager {
    override fun syncFatalHangs() {
        val cache = FatalHangsServiceLocator.getFatalHangsCacheManager()
        cache.retrieveAll(FatalHangsServiceLocator.getContext()).forEach { hang ->
            if (CrashSettings.getInstance().isRateLimited) return@forEach cache.delete(hang.id)
            val request = Request.Builder().method("POST").endpoint("/crashes/fatal_hangs")
                .tokenProvider { SettingsManager.getInstance().appToken }
                .setRequestBodyJsonObject(JSONObject(hang.state?.toJson() ?: "{}").apply {
                    put("title", hang.mainThreadData); put("threads_details", hang.threadsData)
                    put("activity_name", hang.lastActivity); put("id", hang.metadata.uuid)
                }).build()
            // On failure the hang is not deleted, so the next sync retrieves and sends it again.
            FatalHangsServiceLocator.networkManager.doRequestOnSameThread(1, request, true, object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(response: RequestResponse?) {
                    cache.delete(hang.id)
                    logDebug("Fatal hang ${hang.id} sent")
                }

                override fun onFailed(error: Throwable?) {
                    if (error is RateLimitedException) CrashSettings.getInstance().setLimitedUntil(error.period)
                    logDebug("Fatal hang upload failed: $error")
                }
            })
        }
    }
}
