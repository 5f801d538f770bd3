/*
 * Passes one config JSON object to each experiment in the list, in list order.
 */
package com.instabug.library.internal.sdkexperiments

import org.json.JSONObject

internal class ExperimentGroup(
    private val experiments: List<ConfigApplicable>
) : ConfigApplicable {
    override fun updateFromJson(configs: JSONObject) {
        experiments.forEach { it.updateFromJson(configs) }
    }
}
