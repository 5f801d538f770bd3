package com.instabug.commons.snapshot

import com.instabug.library.util.threading.defensiveLog
import com.instabug.library.util.threading.reportOOM
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * This class is a generic sequential [Captor].
 * [capturingPeriod] used for trying successive captures over same period.
 */

abstract class AbstractCaptor(protected val scheduler: ScheduledExecutorService) : Captor {

    @Volatile
    private var isShutdown = false
    private var scheduledJob: ScheduledFuture<*>? = null

    /**
     * captor job to be executed by this instance.
     */
    protected abstract fun capture()

    /**
     * action to be executed when captor is started.
     */
    protected abstract fun onStart()

    /**
     * action to be executed when captor is shutdown.
     */
    protected abstract fun onShutdown()

    /**
     * period of how often this captor will try successive/repeated jobs
     */
    protected abstract val capturingPeriod: Long


    /**
     * Runs the abstract capture method.
     *
     * Whether captor has succeeded or failed to execute, it will be rescheduled with
     * [capturingPeriod]; if captor has failed it will try to report its error.
     */
    private fun captureSafely() {
        runCatching {
            capture()
        }.onFailure {
            if (it is InterruptedException) {
                throw it
            }
            reportCaptureFailure(it)
        }
        scheduledJob = scheduler.scheduleCaptor(
            captor = this::captureSafely,
            delay = capturingPeriod
        )
    }

    private fun reportCaptureFailure(error: Throwable) {
        defensiveLog(error)
        if (error is OutOfMemoryError) {
            reportOOM(error)
        }
    }

    /**
     * @return true if captor is in a process of capturing, otherwise false.
     */
    private fun isRunning(): Boolean {
        return (scheduledJob?.isCancelled == false)
    }

    /***
     * schedules job to the captor pool unless the current thread is interrupted.
     */
    private fun ScheduledExecutorService.scheduleCaptor(
        captor: Runnable,
        delay: Long = 0L
    ): ScheduledFuture<*>? {
        return if (Thread.currentThread().isInterrupted) {
            null
        } else {
            schedule(captor, delay, TimeUnit.SECONDS)
        }
    }

    /**
     * Forces this periodic captor to instantly execute its internal periodic task,
     * there is no gaurantee that this call will instantly finish, although it will
     * stop any previous repeating. future subsequent periodic repeat tasks will be
     * submitted after the previous period runs from the same captor.
     *
     *  caution: it is responsibility of the active thread to not call [force] multiple times periodicly,
     *  as [force] will instantly call captor to execute its internal job.
     *  use [force] only when you need recent result from a captor.
     *
     */
    @Synchronized
    override fun force() {
        if (!isShutdown) {
            runCatching {
                internalPause()
                scheduler.execute {
                    runCatching {
                        capture()
                    }.onFailure(::reportCaptureFailure)
                    internalStart(capturingPeriod)
                }
            }
        }
    }
    /**
     * internal pausing step of periodic captor, use this method only to pause captor
     * if it is running, otherwise captor will not be paused and pause is skipped.
     *
     * @return true if [internalPause] has succeed/paused captor, otherwise
     * captor is already paused or shutdown, then false
     */
    protected fun internalPause(): Boolean {
        if (isRunning() && !isShutdown) {
            scheduledJob?.cancel(true)
            scheduledJob = null
            return true
        }
        return false
    }

    /**
     * starts this captor with initial delay.
     * captor will start with period delay [withDelay], before it executes its internal job,
     * and afterwards it will always wait [capturingPeriod] before it calls repeating process method.
     *
     * @return true if [internalStart] call has succeed/started captor, otherwise
     * captor is already running or shutdown, the false.
     */
    protected fun internalStart(withDelay: Long): Boolean {
        if (!isRunning() && !isShutdown) {
            scheduledJob = scheduler.scheduleCaptor(
                captor = this::captureSafely,
                delay = withDelay
            )
            return true
        }
        return false
    }

    override fun isShutdown(): Boolean {
        return isShutdown
    }

    fun setShutdown(isShutdown: Boolean) {
        this.isShutdown = isShutdown
    }

    /**
     * shutdown this periodic captor, and harden the killing step.
     */
    @Synchronized
    override fun shutdown() {
        if (!isShutdown) {
            runCatching {
                onShutdown()
            }
            runCatching {
                internalPause()
                isShutdown = true
            }
        }
    }

    /**
     * starts this captor, and harden the starting step.
     */
    @Synchronized
    override fun start() {
        if (internalStart(0)) {
            onStart()
        }
    }
}
