/*
 * Uploads each cached termination in turn on the calling thread. The body is the termination's
 * saved state JSON plus its uuid, a fixed title, and its id as terminated_at. A successful upload
 * deletes the termination, and a failed one keeps it for a later sync.
 */
package com.instabug.terminations.sync

import com.instabug.commons.logging.logDebug
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import com.instabug.terminations.cache.TerminationsCachingManager
import com.instabug.terminations.di.ServiceLocator
import org.json.JSONObject

/** Sends the cached terminations (POST /crashes/terminations), deleting each one sent. */
internal class TerminationsSyncManager(private val cache: TerminationsCachingManager) {
    fun sync() {
        val ctx = ServiceLocator.appCtx
        cache.retrieve().forEach { termination ->
            if (CrashSettings.getInstance().isRateLimited) return@forEach cache.delete(ctx, termination)
            termination.readStateFile(ctx)
            // With no state, the body starts from an empty JSON object.
            val body = JSONObject(termination.state?.toJson() ?: "{}").put("id", termination.metadata.uuid)
                .put("title", "App terminated by the user").put("terminated_at", termination.id)
            val request = Request.Builder().method("POST").endpoint("/crashes/terminations")
                .tokenProvider { SettingsManager.getInstance().appToken }.setRequestBodyJsonObject(body).build()
            NetworkManager().doRequestOnSameThread(1, request, true, object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(response: RequestResponse?) {
                    cache.delete(ctx, termination)
                    logDebug("Termination ${termination.id} sent")
                }

                override fun onFailed(error: Throwable?) {
                    // Only a rate-limit error stores its period; any other failure is just logged.
                    if (error is RateLimitedException) CrashSettings.getInstance().setLimitedUntil(error.period)
                    logDebug("Termination upload failed: $error")
                }
            })
        }
    }
}
