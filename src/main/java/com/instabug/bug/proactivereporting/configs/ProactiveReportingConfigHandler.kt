/*
 * Contract for applying a backend configuration JSON object to proactive reporting settings.
 */
package com.instabug.bug.proactivereporting.configs

import org.json.JSONObject

internal interface ProactiveReportingConfigHandler {
    fun handle(json: JSONObject?)
}
