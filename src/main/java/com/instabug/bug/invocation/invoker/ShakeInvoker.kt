/*
 * Turns accelerometer readings into invocations. listen registers this listener for the default
 * accelerometer at UI rate, and each reading goes to handle. handle converts the three axes to g.
 * A magnitude at or above the threshold, coming at least one second after the last shake, marks
 * this invoker as last used and tells the listener.
 */
package com.instabug.bug.invocation.invoker

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.instabug.bug.invocation.InvocationListener
import com.instabug.bug.invocation.InvocationManager
import kotlin.math.sqrt

/** Invokes when the device is shaken: an acceleration past [threshold] g. */
internal class ShakeInvoker(
    private val context: Context,
    private val invocationListener: InvocationListener,
    private val threshold: Float = 2.5f
) : AbstractInvoker<SensorEvent>, SensorEventListener {

    @Volatile
    override var isActive = false
        private set
    /**
     * Starts at 0, so the first strong reading always counts.
     */
    private var lastShakeMillis = 0L

    @Synchronized
    override fun listen() {
        if (isActive) return
        // Without a sensor service or an accelerometer the invoker stays inactive.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        // isActive follows whether registration succeeded, so after a failure a later listen tries
        // again.
        isActive = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    }

    @Synchronized
    override fun sleep() {
        (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(this)
        isActive = false
    }

    /** One shake per second at most. */
    override fun handle(event: SensorEvent) {
        // Each axis is divided by standard gravity, so a device at rest reads about 1 g in total.
        val (x, y, z) = event.values.map { it / SensorManager.GRAVITY_EARTH }
        val now = System.currentTimeMillis()
        // For example axes of 2, 1.5 and 0.5 g give sqrt(6.5) ≈ 2.55, which passes the default
        // 2.5; a second such reading 400 ms later is dropped.
        if (sqrt(x * x + y * y + z * z) < threshold || now - lastShakeMillis < 1000) return
        lastShakeMillis = now
        InvocationManager.getInstance().setLastUsedInvoker(this)
        invocationListener.onInvocationRequested()
    }

    override fun onSensorChanged(event: SensorEvent) = handle(event)

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
