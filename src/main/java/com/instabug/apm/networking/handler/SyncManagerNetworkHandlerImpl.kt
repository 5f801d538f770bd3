/*
 * Builds the session upload body and posts it to the sessions endpoint. Any response outside 2xx
 * is turned into a failure, so the caller sees only 2xx responses as success.
 */
package com.instabug.apm.networking.handler

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.networking.APMSyncException
import com.instabug.apm.networking.Endpoints
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import org.json.JSONObject

/** Posts sessions, mapped by the session mapper, as {"ses": [...]} to the sessions endpoint. */
internal class SyncManagerNetworkHandlerImpl : SyncManagerNetworkHandler {

    override fun syncSessions(sessions: List<SessionCacheModel>, callbacks: Request.Callbacks<RequestResponse, Throwable>) {
        // Mapping errors are caught and reported through onFailed, and the return skips the
        // request, so sessions that can't be mapped never reach the network.
        val body = runCatching { JSONObject().put("ses", ServiceLocator.getSessionMapper().toJsonArray(sessions)) }
            .getOrElse { callbacks.onFailed(it); return }
        val request = Request.Builder()
            .method("POST")
            .endpoint(Endpoints.SYNC_SESSIONS)
            .setRequestBodyJsonObject(body)
            .build()
        ServiceLocator.getNetworkManager().doRequestOnSameThread(1, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                // A null response, or a code such as 304 or 500, is reported as an
                // APMSyncException built from the response body text; a null body becomes the text
                // "null".
                if (response != null && response.responseCode in 200..299) callbacks.onSucceeded(response)
                else callbacks.onFailed(APMSyncException(response?.responseBody.toString()))
            }

            override fun onFailed(error: Throwable?) = callbacks.onFailed(error)
        })
    }
}
