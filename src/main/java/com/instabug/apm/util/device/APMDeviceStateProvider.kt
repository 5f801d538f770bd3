/*
 * Reads device state for APM: the battery percentage from the sticky battery broadcast, power save
 * mode from PowerManager, orientation from the configuration, and an activity's display refresh
 * rate. Each call reads fresh values and nothing is cached. The battery arithmetic lives in an
 * Intent extension that the power management receivers use too.
 */
package com.instabug.apm.util.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

interface APMDeviceStateProvider {
    fun getBatteryLevel(context: Context): Int
    fun isPowerSaveModeEnabled(context: Context): Boolean?
    fun getScreenOrientation(context: Context): String
    fun getRefreshRate(activity: Activity): Int
}

class APMDeviceStateProviderImpl : APMDeviceStateProvider {
    /** Battery percentage from the sticky battery broadcast, -1 when unknown. */
    override fun getBatteryLevel(context: Context): Int =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)).batteryLevel()

    /**
     * Null when the power service can't be had as a PowerManager, so callers can tell unknown
     * apart from off.
     */
    override fun isPowerSaveModeEnabled(context: Context): Boolean? =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode

    /**
     * Any orientation but landscape, including an undefined one, counts as portrait.
     */
    override fun getScreenOrientation(context: Context): String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    @Suppress("DEPRECATION")
    override fun getRefreshRate(activity: Activity): Int =
        // an activity whose context has no display of its own still has its window's display
        (runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else null }.getOrNull()
            ?: activity.windowManager.defaultDisplay)?.refreshRate?.toInt() ?: 60
}

internal fun Intent?.batteryLevel(): Int {
    val level = this?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = this?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    // Example: level 45 on scale 50 gives 90. A missing extra or a scale of zero or less gives -1,
    // which also keeps the division from running on zero.
    return if (level < 0 || scale <= 0) -1 else level * 100 / scale
}
