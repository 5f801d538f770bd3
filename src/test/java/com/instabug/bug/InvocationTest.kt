/*
 * Drives the SDK's two invocation paths end to end under Robolectric: a simulated accelerometer
 * shake and a simulated multi-finger left swipe must each start the prompt dialog activity from
 * the foreground activity. In the shake test, picking the prompt's first item must then start the
 * report screen for the "bug" type. Each test starts the SDK through SdkTestSupport. tearDown puts
 * SHAKE back as the invocation event before stopping the SDK, so the swipe test's event choice
 * does not carry into later tests. Started activities are read from Robolectric's start queues,
 * polled with awaitCondition rather than checked once.
 */
package com.instabug.bug

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.ListView
import com.instabug.bug.invocation.InvocationManager
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity
import com.instabug.bug.view.reporting.ReportingContainerActivity
import com.instabug.library.invocation.InstabugInvocationEvent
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InvocationTest {

    @After
    fun tearDown() {
        // Resets the invocation events because the swipe test replaces them through
        // BugReporting.setInvocationEvents; this is called before SdkTestSupport.stop.
        InvocationManager.getInstance().setInstabugInvocationEvents(SdkTestSupport.application(), InstabugInvocationEvent.SHAKE)
        SdkTestSupport.stop()
    }

    @Test
    fun aShakeOpensThePromptAndChoosingABugOpensItsReportScreen() {
        SdkTestSupport.startSdk()
        var invoked = false
        // Set by the invoke callback and asserted once the prompt has started, so the test proves
        // the callback runs on a shake and not only that a screen opens.
        BugReporting.onInvokeCallback = com.instabug.library.OnInvokeCallback { invoked = true }
        val sensors = SdkTestSupport.application().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registers an accelerometer with the shadow SensorManager so getDefaultSensor below has a
        // sensor to return for the event builder.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A single reading with a large x value and z near gravity; the test relies on this one
        // event being enough for the shake detector to fire.
        val shake = SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!)
            .setValues(floatArrayOf(30f, 5f, 9.8f)).build()
        shadowOf(sensors).sendSensorEventToListeners(shake)
        // peekNextStartedActivity leaves the intent in the queue, so nextStartedActivity below can
        // still take it after the wait.
        SdkTestSupport.awaitCondition { shadowOf(activity).peekNextStartedActivity() != null }

        assertTrue(invoked)
        val prompt = shadowOf(activity).nextStartedActivity
        assertEquals(InstabugDialogActivity::class.java.name, prompt.component!!.className)
        // Builds the dialog from the exact intent that was started, so any extras the invoker put
        // on it reach the dialog.
        val dialog = Robolectric.buildActivity(InstabugDialogActivity::class.java, prompt).setup().get()
        val list = dialog.findViewById<ListView>(R.id.ibg_bug_dialog_items)!!
        // The click below picks position 0, so this check pins that position to the bug option.
        assertEquals("Report a bug", list.adapter.getItem(0))
        shadowOf(list).performItemClick(0)

        // The report screen is taken from the application's start queue, not the dialog
        // activity's.
        val report = shadowOf(SdkTestSupport.application()).nextStartedActivity
        assertEquals(ReportingContainerActivity::class.java.name, report.component!!.className)
        // The launcher must tag the report with the type string "bug" under EXTRA_TYPE.
        assertEquals("bug", report.getStringExtra(ReportingActivityLauncher.EXTRA_TYPE))
    }

    /** A touch of [pointers] fingers side by side, the first at [x]. */
    private fun touch(down: Long, time: Long, action: Int, x: Float, pointers: Int) = MotionEvent.obtain(down, time, action, pointers,
        Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
        Array(pointers) { MotionEvent.PointerCoords().apply { this.x = x + 60f * it; y = 500f } },
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)

    @Test
    fun aThreeFingerLeftSwipeOnTheAppsActivityOpensThePrompt() {
        SdkTestSupport.startSdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Invocation events are switched after startup, so the swipe invoker is set up on a
        // running SDK.
        BugReporting.setInvocationEvents(InstabugInvocationEvent.TWO_FINGER_SWIPE_LEFT)
        // the invoker builds its gesture detector on the main thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // Every event shares t as its down time; only the event times advance.
        val t = SystemClock.uptimeMillis()
        // Packs the pointer index into the action, e.g. pointerDown(2) = ACTION_POINTER_DOWN (5)
        // or (2 shl 8) = 0x205.
        val pointerDown = { index: Int -> MotionEvent.ACTION_POINTER_DOWN or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) }
        val pointerUp = { index: Int -> MotionEvent.ACTION_POINTER_UP or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) }
        // Three fingers go down at x 700, 760 and 820, move left together in five 100 px steps, 10
        // ms apart, until the first finger reaches x 200 at t + 50. They then lift in reverse
        // order, with the pointer count dropping 3, 2, 1.
        val swipe = listOf(touch(t, t, MotionEvent.ACTION_DOWN, 700f, 1), touch(t, t, pointerDown(1), 700f, 2), touch(t, t, pointerDown(2), 700f, 3)) +
            (1..5).map { touch(t, t + 10L * it, MotionEvent.ACTION_MOVE, 700f - 100f * it, 3) } +
            listOf(touch(t, t + 50, pointerUp(2), 200f, 3), touch(t, t + 50, pointerUp(1), 200f, 2), touch(t, t + 50, MotionEvent.ACTION_UP, 200f, 1))
        // Each event enters through the activity's decor view, the same entry point a real touch
        // takes into the window.
        swipe.forEach { activity.window.decorView.dispatchTouchEvent(it) }
        SdkTestSupport.awaitCondition { shadowOf(activity).peekNextStartedActivity() != null }

        // Only the class of the started activity is checked here; the prompt's contents are
        // covered by the shake test.
        assertEquals(InstabugDialogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
