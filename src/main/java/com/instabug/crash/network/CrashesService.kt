/*
 * Sends a cached crash to the backend in up to three kinds of POST request. First comes the
 * report, whose response id becomes the crash's temporary server token. Then the state logs and
 * each attachment are sent under that token. Every request goes through one private send, which
 * runs on the calling thread and maps the response body to the string the caller's callback
 * receives.
 */
package com.instabug.crash.network

import com.instabug.crash.models.Crash
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject

/** Sends crash reports: the report itself (POST /crashes, answering the crash's server token), then its logs and attachments. */
class CrashesService private constructor(private val networkManager: NetworkManager = NetworkManager()) {

    /** Sends the crash on the calling thread; [callback] gets the temporary server token. */
    fun reportCrash(crash: Crash, callback: Request.Callbacks<String, Throwable>, withRetries: Boolean) {
        // Starts from the state's JSON, or an empty object when there is no state, and adds the
        // crash fields on top.
        val body = JSONObject(crash.state?.toJson() ?: "{}").apply {
            put("title", crash.crashMessage)
            put("threads_details", crash.threadsDetails)
            put("handled", crash.isHandled)
            put("id", crash.metadata.uuid)
            put("attachments_count", crash.attachments.size)
        }
        // A response without an id, or with an empty one, yields null.
        send("/crashes", body, withRetries, callback) { JSONObject(it).optString("id").ifEmpty { null } }
    }

    /** Sends the crash's state logs under its server token. */
    fun uploadCrashLogs(crash: Crash, callback: Request.Callbacks<String, Throwable>) =
        send("/crashes/${crash.temporaryServerToken}/state_logs", JSONObject(crash.state?.toJson() ?: "{}"), true, callback) { it }

    /** Sends each of the crash's attachment files under its server token, stopping at the first failure. */
    fun uploadCrashAttachments(crash: Crash, callback: Request.Callbacks<String, Throwable>) {
        var failure: Throwable? = null
        for (attachment in crash.attachments) {
            // Attachments without an upload body are skipped and not counted as failures.
            val body = attachment.toUploadJson() ?: continue
            send("/crashes/${crash.temporaryServerToken}/attachments", body, true, object : Request.Callbacks<String, Throwable> {
                override fun onSucceeded(response: String?) = Unit
                override fun onFailed(error: Throwable) { failure = error }
            }) { it }
            // The first failure recorded by the inner callback ends the loop and goes to the
            // caller; the remaining attachments are not sent.
            failure?.let { return callback.onFailed(it) }
        }
        // With no attachments, or all of them sent, success carries the server token.
        callback.onSucceeded(crash.temporaryServerToken)
    }

    private fun send(
        endpoint: String, body: JSONObject, withRetries: Boolean,
        callback: Request.Callbacks<String, Throwable>, result: (String) -> String?
    ) {
        val request = Request.Builder().method("POST").endpoint(endpoint)
            .tokenProvider { SettingsManager.getInstance().appToken }
            .setRequestBodyJsonObject(body).build()
        networkManager.doRequestOnSameThread(1, request, withRetries, object : Request.Callbacks<RequestResponse, Throwable> {
            // A body that is not a String gives the callback null.
            override fun onSucceeded(response: RequestResponse?) =
                callback.onSucceeded((response?.responseBody as? String)?.let(result))

            // A null error is replaced so the caller always receives a Throwable.
            override fun onFailed(error: Throwable?) = callback.onFailed(error ?: IllegalStateException("Crash request failed"))
        })
    }

    companion object {
        private val sharedInstance by lazy { CrashesService() }

        @JvmStatic
        fun getInstance() = sharedInstance
    }
}
