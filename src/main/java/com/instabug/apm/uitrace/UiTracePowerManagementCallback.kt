package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.util.powermanagement.PowerManagementCallback

internal class UiTracePowerManagementCallback(
        private val model: UiTraceCacheModel
) : PowerManagementCallback {
    // Keeps the lowest battery level reported during the trace (-1 means not set yet)
    override fun onBatteryLevelChanged(level: Int) {
        model.batteryLevel = if (model.batteryLevel != -1) level.coerceAtMost(model.batteryLevel) else level
    }

    override fun onPowerSaveModeChanged(enabled: Boolean) {
        if (enabled) {
            model.powerSaveMode = true
        }
    }
}
