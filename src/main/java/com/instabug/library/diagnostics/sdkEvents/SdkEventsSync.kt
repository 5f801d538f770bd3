/*
 * On the sdk-events executor, reads every counted event from the table, posts them in one JSON
 * body under sdk_events, and on success subtracts exactly the counts it sent.
 */
package com.instabug.library.diagnostics.sdkEvents

import com.instabug.library.diagnostics.sdkEvents.cache.SdkEventsCache
import com.instabug.library.diagnostics.sdkEvents.mappers.SdkEventJsonMapper
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

/** Sends the counted SDK events to the backend (when the network is there) and takes them off the table. */
internal object SdkEventsSync {

    const val ENDPOINT = "/diagnostics"

    fun sync() = PoolProvider.getSingleThreadExecutor("sdk-events").execute {
        // A failed read counts as no events, so nothing is sent.
        val events = runCatching { SdkEventsCache.retrieve() }.getOrDefault(emptyList())
        if (events.isEmpty()) return@execute
        val request = Request.Builder().method("POST").endpoint(ENDPOINT)
            .setRequestBodyJsonObject(JSONObject().put("sdk_events", SdkEventJsonMapper.toJsonArray(events))).build()
        NetworkManager().doRequestOnSameThread(1, request, object : Request.Callbacks<RequestResponse, Throwable> {
            // Subtracting rather than deleting keeps counts added after the read: a key at 5 is
            // sent, grows to 7, and 2 remains for the next sync.
            override fun onSucceeded(response: RequestResponse?) = SdkEventsCache.subtract(events)

            // The rows stay as they are, so the next sync sends them again.
            override fun onFailed(error: Throwable?) = InstabugSDKLogger.e("IBG-Core", "Sending SDK events failed: $error")
        })
    }
}
