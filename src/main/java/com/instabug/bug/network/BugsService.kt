/*
 * Builds JSON POST requests that carry the app token and sends them through the network manager.
 * reportBug posts the report to /bugs and passes the id from the response to its callbacks.
 * uploadBugLogs and uploadBugAttachments post to paths built from bug.temporaryServerToken, so
 * that token must be set before they run.
 */
package com.instabug.bug.network

import android.content.Context
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.library.logging.InstabugLog
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a bug report in three steps, each on the calling thread: the report, which gives the
 * backend's id of the bug; then its logs; then its attachments, one request each, as base64.
 */
class BugsService private constructor() {

    fun reportBug(context: Context, bug: Bug, callbacks: Request.Callbacks<String, Throwable>) {
        // putOpt leaves null values out, while put with a null message or type removes that key;
        // the email comes from bug.state, not from bug.email.
        val body = JSONObject()
            .put("title", bug.message)
            .put("type", bug.type)
            .putOpt("email", bug.state?.email)
            .put("attachments_count", bug.attachments.size)
            .putOpt("view_hierarchy", bug.viewHierarchy)
            .putOpt("actionable_consents", bug.actionableConsents?.let(::JSONArray))
            .putOpt("frustrating_experience_id", bug.frustratingExperienceExternalId)
        send(request("/bugs", body), object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse) {
                // An empty body, or a response whose id is missing or empty, fails the report
                // instead of succeeding.
                val id = response.responseBody?.let { JSONObject(it as String).optString("id") }
                if (id.isNullOrEmpty()) callbacks.onFailed(IllegalStateException("The bug's report got no id back"))
                else callbacks.onSucceeded(id)
            }

            override fun onFailed(error: Throwable) = callbacks.onFailed(error)
            override fun onDisconnected() = callbacks.onDisconnected()
            override fun onRetrying(throwable: Throwable) = callbacks.onRetrying(throwable)
        })
    }

    fun uploadBugLogs(bug: Bug, callbacks: Request.Callbacks<Boolean, Throwable>) {
        // Logs stored in the report's state take priority; otherwise the logs held at this moment
        // are sent.
        val logs = bug.state?.instabugLog?.let(::JSONArray) ?: JSONArray(InstabugLog.getLogs())
        val body = JSONObject().put("instabug_log", logs)
        send(request("/bugs/${bug.temporaryServerToken}/state_logs", body), booleanCallbacks(callbacks))
    }

    fun uploadBugAttachments(bug: Bug, callbacks: Request.Callbacks<Boolean, Throwable>) {
        for (attachment in bug.attachments) {
            // Attachments that give no upload JSON are skipped without failing.
            val body = attachment.toUploadJson() ?: continue
            var failure: Throwable? = null
            // Because the request runs on this thread, failure is set before the next line reads
            // it.
            send(request("/bugs/${bug.temporaryServerToken}/attachments", body), booleanCallbacks(object : Request.Callbacks<Boolean, Throwable> {
                override fun onSucceeded(response: Boolean) = Unit
                override fun onFailed(error: Throwable) { failure = error }
            }))
            // The first failed attachment stops the loop, so later attachments are not sent and
            // onSucceeded is not called.
            failure?.let { return callbacks.onFailed(it) }
        }
        // Also reached with no attachments, so an empty list succeeds at once.
        callbacks.onSucceeded(true)
    }

    /**
     * Every request is a POST, and its token is read through the lambda only when the request asks
     * for it.
     */
    private fun request(endpoint: String, body: JSONObject) = Request.Builder()
        .method("POST")
        .endpoint(endpoint)
        .setRequestBodyJsonObject(body)
        .tokenProvider { SettingsManager.getInstance().appToken }
        .build()

    private fun send(request: Request, callbacks: Request.Callbacks<RequestResponse, Throwable>) =
        ServiceLocator.getNetworkManager().doRequestOnSameThread(1, request, callbacks)

    private fun booleanCallbacks(callbacks: Request.Callbacks<Boolean, Throwable>) =
        object : Request.Callbacks<RequestResponse, Throwable> {
            // Any response counts as success, and its body is ignored.
            override fun onSucceeded(response: RequestResponse) = callbacks.onSucceeded(true)
            override fun onFailed(error: Throwable) = callbacks.onFailed(error)
        }

    companion object {
        private val INSTANCE = BugsService()

        @JvmStatic
        fun getInstance(): BugsService = INSTANCE
    }
}
