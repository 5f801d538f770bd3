package com.instabug.library.internal.sdkexperiments

import org.json.JSONObject

/** Reads its settings from the SDK experiments' section of the fetched config. */
internal interface ConfigApplicable {
    fun updateFromJson(configs: JSONObject)
}

internal interface Experiment : ConfigApplicable {
    /** The value of the group this device is in. */
    fun resolveValue(): Any
}

internal interface ExperimentFactory {
    fun variantB(): Any?
    fun disabled(): Any
}

/**
 * Whether this device signs its requests: on for the percentage of devices the config's
 * `"sdk_experiments": {"signing_sdk": percentage}` gives.
 */
internal class SigningSdkExperiment : PercentageExperiment(
    "ibg_signing_sdk_experiment", "signing_sdk",
    object : ExperimentFactory {
        override fun variantB(): Any = true
        override fun disabled(): Any = false
    }
)
