/*
 * Sends a device push token by building a POST to /push_token with the token under the push_token
 * parameter and passing it to the sessions network manager's doRequestOnSameThread. The optional
 * runnable travels inside a PushTokenCallback, so it runs only if that request succeeds.
 */
package com.instabug.library.user.handlepushtoken

import com.instabug.library.networkv2.request.Request
import com.instabug.library.networkv2.request.RequestParameter
import com.instabug.library.sessionV3.di.SessionsServiceLocator

internal class PushTokenSender {

    private fun buildRequest(pushToken: String): Request? {
        return Request.Builder()
            .method("POST")
            .endpoint("/push_token")
            .addParameter(RequestParameter(PUSH_TOKEN, pushToken))
            .build()
    }

    fun sendPushToken(pushToken: String, runnable: Runnable?) {
        val callback = PushTokenCallback(runnable)
        val request = buildRequest(pushToken)
        // If the builder returns null, no request is made and the runnable never runs.
        request?.let {
            SessionsServiceLocator.networkManager.doRequestOnSameThread(1, request, callback)
        }
    }

    companion object {
        private const val PUSH_TOKEN = "push_token"
    }
}
