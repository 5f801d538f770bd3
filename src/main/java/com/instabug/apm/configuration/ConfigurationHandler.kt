package com.instabug.apm.configuration

import org.json.JSONObject

/**
 * Handles a part of the APM configurations received as JSON.
 */
interface ConfigurationHandler {
    fun handleConfigurations(configsJson: JSONObject?)
    fun reset()
}
