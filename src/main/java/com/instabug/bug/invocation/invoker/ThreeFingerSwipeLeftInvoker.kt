/*
 * Detects a leftward swipe made with at least three fingers and then asks the invocation listener
 * to open the SDK. listen builds a gesture detector in a main-thread task, handle feeds touch
 * events to it, and sleep drops it so that later events are ignored. A move event with three or
 * more pointers sets goodCycle. The fling callback invokes only when that flag is set and the
 * movement runs mostly right to left, and every fling clears the flag.
 */
package com.instabug.bug.invocation.invoker

import android.content.Context
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import com.instabug.bug.invocation.InvocationListener
import com.instabug.bug.invocation.InvocationManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import kotlin.math.abs

/**
 * Three-Finger swipe to left invocation [AbstractInvoker]
 *
 */
internal class ThreeFingerSwipeLeftInvoker(
    private val context: Context,
    private val invocationListener: InvocationListener
) : AbstractInvoker<MotionEvent?> {
    /**
     * Set inside the posted main-thread task, so it becomes true some time after listen returns,
     * not during the call.
     */
    @Volatile
    override var isActive = false
        private set
    private var gestureDetectorCompat: GestureDetectorCompat? = null
    private var gestureListener: GestureListener? = null

    /**
     * A simple flag to indicate that it's a true invocation, this will happen if the user moves with any number of fingers
     * as long as there's at least 3 fingers that simultaneously touched the screen
     */
    var goodCycle: Boolean = false


    @Synchronized
    override fun listen() {
        PoolProvider.postMainThreadTask {
            // Up to API 29 the constructor context is used. On newer levels the current activity
            // is used, and nothing is built if there is none.
            val context: Context? =if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                this@ThreeFingerSwipeLeftInvoker.context
            } else {
                InstabugInternalTrackingDelegate.getInstance().currentActivity
            }

            if (context == null) return@postMainThreadTask

            try {
                gestureListener = GestureListener()
                gestureDetectorCompat = GestureDetectorCompat(
                    context,
                    gestureListener!!
                )
                isActive = true
            } catch (e: Exception) {
                val message = e.message ?: "Couldn't initialize GestureDetector"
                InstabugSDKLogger.e(LOG_TAG, message, e)
            }
        }
    }


    @Synchronized
    override fun sleep() {
        // de-attach the listener from the hierarchy
        gestureListener = null
        gestureDetectorCompat = null
        isActive = false
    }

    /**
     * Handle a given touch event to see if it's a Three-Finger Swipe to left
     *
     * @param event the touch event
     */
    @Synchronized
    override fun handle(event: MotionEvent?) {
        // Ignores events until listen has built a detector, and again after sleep.
        if (gestureDetectorCompat == null) return

        if (event != null) {
            if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_MOVE) {
                // A move with fewer than three pointers never reaches the detector. Down, up and
                // other actions always do.
                if (event.pointerCount < 3) return
                goodCycle = true
            }
            gestureDetectorCompat?.onTouchEvent(event)
        }
    }

    /**
     * [GestureDetector] gesture listener
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            if (isDirectionValid(e1, e2) && goodCycle) {
                InstabugSDKLogger.d(
                    LOG_TAG,
                    "Three fingers swiped left, invoking SDK"
                )
                InvocationManager.getInstance().setLastUsedInvoker(this@ThreeFingerSwipeLeftInvoker)
                invocationListener.onInvocationRequested()
            }
            // Cleared after every fling, valid or not, so each new gesture must again show three
            // pointers during a move.
            goodCycle = false
            return false
        }
    }

    /**
     * Left means the end x is smaller than the start x and the horizontal travel is at least the
     * vertical travel. Example: a start of (500,300) and an end of (200,400) give 300 ≥ 100, so
     * the direction is valid.
     */
    private fun isDirectionValid(e1: MotionEvent?, e2: MotionEvent?): Boolean {
        if (e1 == null || e2 == null) return false
        //check in case of left
        return e1.x > e2.x && e1.x - e2.x >= abs((e1.y - e2.y).toDouble())
    }

    companion object {
        // Log tag
        private const val LOG_TAG = "IBG-Core"
    }
}
