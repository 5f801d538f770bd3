/*
 * Small device-state values that each render as a JSONObject for session stats.
 */
package com.instabug.library.sessionprofiler.model.timeline

import org.json.JSONObject

/** A stat of the device at one moment, as JSON. */
interface TimelineState {
    fun toJson(): JSONObject
}

/** [level]: percent, -1 when unknown. */
class BatteryState(val level: Float, val isPlugged: Boolean) : TimelineState {
    /**
     * level is widened to double because JSONObject has no float overload; an unknown level of -1
     * is written as -1.0.
     */
    override fun toJson(): JSONObject = JSONObject().put("level", level.toDouble()).put("plugged", isPlugged)
}

class NetworkState : TimelineState {
    var connectionType: String? = null
        private set
    var carrier: String? = null
        private set

    fun setConnectionType(type: String) = apply { connectionType = type }
    fun setCarrier(name: String) = apply { carrier = name }

    /**
     * A null type or carrier is left out, because putting null removes the key.
     */
    override fun toJson(): JSONObject = JSONObject().put("type", connectionType).put("carrier", carrier)
}

/**
 * The private constructor limits orientations to the two factory values.
 */
class ScreenOrientation private constructor(val orientation: String) : TimelineState {
    override fun toJson(): JSONObject = JSONObject().put("orientation", orientation)

    companion object {
        @JvmStatic
        fun forLandscape() = ScreenOrientation("landscape")

        @JvmStatic
        fun forPortrait() = ScreenOrientation("portrait")
    }
}

/** In MB; -1 when unknown, [total] -1 when not read. */
class UsageSnapshot @JvmOverloads constructor(val used: Long, val total: Long = -1) : TimelineState {
    /**
     * total is written only when it is not negative. UsageSnapshot(120) gives {"used":120}, and
     * UsageSnapshot(120, 512) also adds "total":512.
     */
    override fun toJson(): JSONObject = JSONObject().put("used", used).apply { if (total >= 0) put("total", total) }
}
