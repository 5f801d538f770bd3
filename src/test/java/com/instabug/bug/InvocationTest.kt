package com.instabug.bug

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.ListView
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity
import com.instabug.bug.view.reporting.ReportingContainerActivity
import com.instabug.test.SdkTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class InvocationTest {

    @After
    fun tearDown() = SdkTestSupport.stop()

    @Test
    fun aShakeOpensThePromptAndChoosingABugOpensItsReportScreen() {
        SdkTestSupport.startSdk()
        var invoked = false
        BugReporting.onInvokeCallback = com.instabug.library.OnInvokeCallback { invoked = true }
        val sensors = SdkTestSupport.application().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shake = SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(30f, 5f, 9.8f)).build()
        shadowOf(sensors).sendSensorEventToListeners(shake)
        SdkTestSupport.awaitCondition { shadowOf(activity).peekNextStartedActivity() != null }

        assertTrue(invoked)
        val prompt = shadowOf(activity).nextStartedActivity
        assertEquals(InstabugDialogActivity::class.java.name, prompt.component!!.className)
        val dialog = Robolectric.buildActivity(InstabugDialogActivity::class.java, prompt).setup().get()
        val list = dialog.findViewById<ListView>(R.id.ibg_bug_dialog_items)!!
        assertEquals("Report a bug", list.adapter.getItem(0))
        shadowOf(list).performItemClick(0)

        val report = shadowOf(SdkTestSupport.application()).nextStartedActivity
        assertEquals(ReportingContainerActivity::class.java.name, report.component!!.className)
        assertEquals("bug", report.getStringExtra(ReportingActivityLauncher.EXTRA_TYPE))
    }
}
