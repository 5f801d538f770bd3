/*
 * Keeps a stored percentage-feature config, updates it from a numeric config value, and picks a
 * factory value depending on whether that config is enabled.
 */
package com.instabug.library.internal.sdkexperiments

import com.instabug.library.internal.sharedpreferences.corePercentagePref
import com.instabug.library.percentagefeatures.PercentageFeature
import com.instabug.library.percentagefeatures.resolvePercentages
import org.json.JSONObject

internal abstract class PercentageExperiment(
    prefKey: String,
    private val configKey: String,
    private val factory: ExperimentFactory
) : Experiment {

    private var expConfig: PercentageFeature? by corePercentagePref(prefKey)

    override fun updateFromJson(configs: JSONObject) {
        // A missing or non-numeric key reads as 0.0.
        val newPercentage = configs.optDouble(configKey, 0.0)
        val config = expConfig

        // With no stored config, nothing is resolved and null is written back, so the experiment
        // stays off.
        config?.resolvePercentages(newPercentage)

        expConfig = config
    }

    override fun resolveValue(): Any {
        // Falls back to the disabled value when the experiment is off or has no variant.
        return if (expConfig?.isEnabled == true) {
            factory.variantB() ?: factory.disabled()
        } else {
            factory.disabled()
        }
    }
}
