package com.instabug.library.percentagefeatures

import org.json.JSONObject
import kotlin.random.Random

/**
 * A feature the backend turns on for a share of devices: the device draws its number in [0, 1)
 * once and keeps it, so it stays in the same group while the backend's share ([beValue]) stays.
 */
class PercentageFeature {
    /** The backend's share of devices, 0..1; -1 before the backend has given one. */
    var beValue: Double = -1.0
    var randomValue: Double = -1.0
    var isEnabled: Boolean = false

    fun toJson(): String = JSONObject()
        .put("be_value", beValue).put("random_value", randomValue).put("enabled", isEnabled).toString()

    fun fromJson(json: String?) {
        val obj = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        beValue = obj.optDouble("be_value", beValue)
        randomValue = obj.optDouble("random_value", randomValue)
        isEnabled = obj.optBoolean("enabled", isEnabled)
    }
}

/** Applies the backend's share [beValue] to the feature: on when the device's draw falls below it. */
fun resolvePercentages(percentageFeature: PercentageFeature, beValue: Double) = with(percentageFeature) {
    if (randomValue < 0) randomValue = Random.nextDouble()
    this.beValue = beValue
    isEnabled = randomValue < beValue
}

@JvmName("resolvePercentagesOf")
fun PercentageFeature.resolvePercentages(beValue: Double) = resolvePercentages(this, beValue)
