/*
 * Returns ServiceLocator's power-save-mode broadcast receiver on each invoke and stores nothing
 * itself, so the lookup waits until a dependent asks for it.
 */
package com.instabug.apm.uitrace.di

import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.util.powermanagement.PowerSaveModeBroadcast

internal class PowerSaveModeBroadcastProvider : Provider<PowerSaveModeBroadcast> {

    override fun invoke(): PowerSaveModeBroadcast {
        return ServiceLocator.getPowerSaveModeBroadcastReceiver()
    }
}
