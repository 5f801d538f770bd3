/*
 * Fans one Choreographer frame callback out to a set of weakly held listener callbacks.
 * addCallback and removeCallback post their work to mainThreadHandler, so the listener set and the
 * stored Choreographer change only on that handler's thread. The first listener added fetches that
 * thread's Choreographer and posts this object to it. Each doFrame dispatches to every listener
 * and then posts itself again, so frames keep arriving until the last listener is removed.
 * Listener failures are reported through the executor, away from the frame loop.
 */
package com.instabug.apm.uitrace.uihangs

import android.os.Handler
import android.view.Choreographer
import com.instabug.apm.logger.internal.Logger
import com.instabug.library.core.InstabugCore
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * An implementation of the [Choreographer.FrameCallback], the callbacks added through
 * [addCallback] and [removeCallback] are always invoked on the main thread.
 * They'll only receive the [Choreographer.FrameCallback.doFrame] callback if at least one of them is registered.
 *
 * @property mainThreadHandler is the handler that will be used to register the callbacks on the main thread.
 * @property executor is the Executor used for internal tasks such as error reporting.
 * @property logger For logging
 */
internal class APMChoreographerImpl(
    private val mainThreadHandler: Handler,
    private val executor: Executor,
    private val logger: Logger
) : Choreographer.FrameCallback, APMChoreographer {

    /**
     * Weak keys let a listener that is garbage collected drop out of the set without an explicit
     * removeCallback.
     */
    private val callbacks = Collections.newSetFromMap(WeakHashMap<Choreographer.FrameCallback, Boolean>())
    private var mainThreadChoreographer: Choreographer? = null

    override fun addCallback(callback: Choreographer.FrameCallback) {
        mainThreadHandler.post {
            callbacks.add(callback)
            startChoreographerIfRequired()
        }
    }

    override fun doFrame(frameTimeNanos: Long) {
        try {
            dispatchToFrameCallbacks(frameTimeNanos)
        } catch (t: Throwable) {
            logger.e(t.message.toString())
        } finally {
            // Choreographer frame callbacks fire once per post, so re-posting in finally keeps the
            // loop alive even when dispatch throws; a null reference after the last removal ends
            // it.
            mainThreadChoreographer?.postFrameCallback(this)
        }
    }

    private fun dispatchToFrameCallbacks(frameTimeNanos: Long) {
        callbacks.forEach {
            // Each listener is wrapped separately, so one throwing listener does not stop the
            // others from receiving this frame.
            runCatching { it.doFrame(frameTimeNanos) }
                .onFailure(::reportAndLogError)
        }
    }

    private fun reportAndLogError(throwable: Throwable) {
        executor.execute {
            logger.e(throwable.message.toString())
            InstabugCore.reportError(throwable, "couldn't call callback.doFrame")
        }
    }

    override fun removeCallback(callback: Choreographer.FrameCallback) {
        mainThreadHandler.post {
            callbacks.remove(callback)
            // Only an empty set detaches this object; removing one of several listeners leaves the
            // frame loop running.
            if (callbacks.isEmpty()) {
                // This effectively removes this object as a FrameCallback from the choreographer.
                mainThreadChoreographer?.removeFrameCallback(this)
                // The next added callback fetches a fresh Choreographer instance
                mainThreadChoreographer = null
            }
        }
    }

    private fun startChoreographerIfRequired() {
        // The null check prevents posting this object a second time when more listeners are added
        // to a running loop.
        if (mainThreadChoreographer == null) {
            mainThreadChoreographer = Choreographer.getInstance()?.apply { postFrameCallback(this@APMChoreographerImpl) }
        }
    }
}
