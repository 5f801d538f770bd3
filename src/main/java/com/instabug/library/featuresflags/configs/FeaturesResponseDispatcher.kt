/*
 * Passes one features response to the handler from each provider, in list order, so every handler
 * reads its own part of the same JSON.
 */
package com.instabug.library.featuresflags.configs

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.Provider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

/**
 * A [FeatureFlagsConfigsHandler] implementation responsible for
 * dispatching the features response to all its handlers.
 *
 */
internal class FeaturesResponseDispatcher(
    private val configurationHandlerProviders: List<Provider<*>>
) : FeatureFlagsConfigsHandler {

    override fun onFeaturesResponse(featuresResponse: JSONObject) {
        configurationHandlerProviders.forEach { handler ->
            runCatching {
                // A non-null value that is not a handler makes this cast throw, and a null value
                // is skipped.
                val featureFlagsConfigsHandler: FeatureFlagsConfigsHandler? = handler.invoked() as FeatureFlagsConfigsHandler?
                featureFlagsConfigsHandler?.onFeaturesResponse(featuresResponse)
            }.onFailure { exception ->
                val errorMessage = constructErrorMessage(null, exception)
                // A failure is reported and logged for that provider only, and the loop goes on to
                // the next one.
                InstabugCore.reportError(exception, errorMessage)
                InstabugSDKLogger.e("IBG-Core", errorMessage, exception)
            }
        }
    }
}
