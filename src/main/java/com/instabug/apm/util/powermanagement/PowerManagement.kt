/*
 * Fans out the battery level and power save mode broadcasts to callbacks. Each subclass is one
 * receiver that registers itself with the context when its first callback arrives and unregisters
 * when the last one leaves. Register and unregister are synchronized so these transitions don't
 * interleave, and onReceive iterates the copy-on-write set without the lock.
 */
package com.instabug.apm.util.powermanagement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.instabug.apm.util.device.batteryLevel
import java.util.concurrent.CopyOnWriteArraySet

interface PowerManagementCallback {
    fun onBatteryLevelChanged(level: Int)
    fun onPowerSaveModeChanged(enabled: Boolean)
}

/** One receiver per broadcast, registered while at least one callback listens. */
abstract class PowerManagementBroadcast(private val context: Context, private val action: String) : BroadcastReceiver() {
    protected val callbacks = CopyOnWriteArraySet<PowerManagementCallback>()

    @Synchronized
    fun register(callback: PowerManagementCallback) {
        // The emptiness check runs before add, so only the first callback triggers registration. A
        // callback already present adds nothing.
        if (callbacks.isEmpty()) context.registerReceiver(this, IntentFilter(action))
        callbacks.add(callback)
    }

    @Synchronized
    fun unregister(callback: PowerManagementCallback) {
        // Nothing happens for a callback that wasn't registered. A failure from unregisterReceiver
        // is swallowed.
        if (callbacks.remove(callback) && callbacks.isEmpty()) runCatching { context.unregisterReceiver(this) }
    }
}

class BatteryLevelChangeBroadcast(context: Context) :
    PowerManagementBroadcast(context, Intent.ACTION_BATTERY_CHANGED) {
    override fun onReceive(context: Context?, intent: Intent?) {
        val level = intent.batteryLevel()
        // -1 means the intent lacked a usable level or scale, so no callback hears of it.
        if (level >= 0) callbacks.forEach { it.onBatteryLevelChanged(level) }
    }
}

class PowerSaveModeBroadcast(context: Context) :
    PowerManagementBroadcast(context, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The mode is read from PowerManager, not from the intent. Without a context or the
        // service the event is dropped.
        val enabled = (context?.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode ?: return
        callbacks.forEach { it.onPowerSaveModeChanged(enabled) }
    }
}
