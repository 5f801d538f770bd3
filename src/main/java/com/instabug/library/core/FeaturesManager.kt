package com.instabug.library.core

import android.content.Context
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * The app's feature config, fetched from the backend at start: each part reads its own section of
 * the JSON (handed to it in [IBGSdkCoreEvent.FeaturesFetched]); the core reads feature
 * availability from its top-level boolean keys (a feature is available unless the config says false).
 * The last config fetched is kept, so that a start without network keeps it.
 */
class FeaturesManager private constructor() {

    @Volatile
    private var features = JSONObject()

    fun isAvailable(feature: String): Boolean = features.optBoolean(feature, true)

    fun load(context: Context) {
        prefs(context)?.getString(KEY_FEATURES, null)?.let { json ->
            runCatching { features = JSONObject(json) }
        }
    }

    /** Fetches the config from the backend and hands it on to the parts. */
    fun fetch(context: Context) {
        val request = Request.Builder().method("GET").endpoint(ENDPOINT).build()
        NetworkManager().doRequest("CORE", 1, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                onFetched(context, response?.responseBody?.toString() ?: return)
            }

            override fun onFailed(error: Throwable?) {
                InstabugSDKLogger.e(TAG, "Fetching features failed: $error")
            }
        })
    }

    internal fun onFetched(context: Context, json: String) {
        val parsed = runCatching { JSONObject(json) }.getOrElse {
            InstabugSDKLogger.e(TAG, "Fetched features are not JSON: $it")
            return
        }
        features = parsed
        prefs(context)?.edit()?.putString(KEY_FEATURES, json)?.apply()
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.NetworkActivated)
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(json))
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.Features.Updated)
    }

    private fun prefs(context: Context) = CoreServiceLocator.getInstabugSharedPreferences(context, "instabug")

    companion object {
        private const val TAG = "IBG-Core"
        private const val KEY_FEATURES = "features_response"
        const val ENDPOINT = "/features"
        private val instance = FeaturesManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
