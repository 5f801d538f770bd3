/*
 * Checks that SessionStatsCollector reads the battery from the sticky ACTION_BATTERY_CHANGED
 * broadcast, turning level over scale into a percent and a discharging status into not plugged.
 */
package com.instabug.library.sessionprofiler

import android.content.Intent
import android.os.BatteryManager
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStatsCollectorTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Suppress("DEPRECATION")
    @Test
    fun batteryIsReadAsAPercentAndDischargingIsNotCharging() {
        SdkTestSupport.startSdk()
        // Sent as sticky so a later query for the current battery state finds this intent; level
        // 30 of scale 200 is 30 / 200 * 100 = 15 percent.
        SdkTestSupport.application().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        )
        val battery = SessionStatsCollector().getBatteryState()
        // The 0.01 delta absorbs float rounding.
        assertEquals(15f, battery.level, 0.01f)
        assertFalse(battery.isPlugged)
    }
}
