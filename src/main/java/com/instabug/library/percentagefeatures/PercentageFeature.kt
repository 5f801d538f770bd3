package com.instabug.library.percentagefeatures

import org.json.JSONObject
import kotlin.random.Random

/**
 * A feature the backend turns on for a percentage ([beValue], 0 to 100) of devices. The device
 * draws its own value once ([localValue]) and is in while that value is under the percentage, so
 * raising the percentage keeps the devices already in.
 */
class PercentageFeature {
    var beValue: Double = 0.0
    var localValue: Double = -1.0

    val isEnabled: Boolean
        get() = localValue >= 0 && localValue < beValue

    fun toJson(): String = JSONObject().put(KEY_BE, beValue).put(KEY_LOCAL, localValue).toString()

    fun fromJson(json: String) {
        val jsonObject = JSONObject(json)
        beValue = jsonObject.optDouble(KEY_BE, 0.0)
        localValue = jsonObject.optDouble(KEY_LOCAL, -1.0)
    }

    private companion object {
        const val KEY_BE = "be_value"
        const val KEY_LOCAL = "local_value"
    }
}

/** Applies the backend's percentage, drawing the device's value the first time. */
fun resolvePercentages(percentageFeature: PercentageFeature, beValue: Double) {
    percentageFeature.beValue = beValue
    if (percentageFeature.localValue < 0) percentageFeature.localValue = Random.nextDouble() * 100
}

@JvmName("resolveFeaturePercentages")
fun PercentageFeature.resolvePercentages(beValue: Double) = resolvePercentages(this, beValue)
