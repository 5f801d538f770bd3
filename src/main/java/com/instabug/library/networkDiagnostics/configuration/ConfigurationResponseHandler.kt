package com.instabug.library.networkDiagnostics.configuration

import org.json.JSONObject

/** Applies its settings from the fetched feature config. */
internal interface ConfigurationResponseHandler {
    fun applyResponse(response: JSONObject)
}
