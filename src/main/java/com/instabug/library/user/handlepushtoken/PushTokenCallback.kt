/*
 * Handles the result of the push token request: it logs failures, and on success logs the response
 * code and then runs the optional runnable. Both callbacks apply !! to their argument, so a null
 * error or response throws before anything is logged.
 */
package com.instabug.library.user.handlepushtoken

import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger

internal class PushTokenCallback(private val runnable: Runnable?) :
    Request.Callbacks<RequestResponse, Throwable> {

    override fun onFailed(e: Throwable?) {
        InstabugSDKLogger.e("IBG-Core", "Push Notification Token failed to send " + e!!.message)
    }

    override fun onSucceeded(response: RequestResponse?) {
        InstabugSDKLogger.v("IBG-Core", "Push Notification Token Send successfully " + response!!.responseCode)
        // The runnable runs only on success, never on failure.
        runnable?.run()
    }
}
