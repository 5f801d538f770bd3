/*
 * Measures how long a session spends in the activity whose simple name is
 * "PlayCoreDialogWrapperActivity" and reports it as a rating-dialog session event. Lifecycle
 * callbacks arrive on the caller's thread and capture their timestamps right away. They then pass
 * through an ordered IO queue that checks the enabled flags. After that, the fields are written on
 * the session executor. A resumed matching activity also initializes keyboard tracking on the main
 * thread. When the session ends, the collected values are validated, emitted and then cleared so
 * the next dialog session starts empty.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity
import android.os.Build
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.configurations.RatingDialogDetectionConfigs
import com.instabug.library.sessionV3.configurations.SessionConfigurations
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessionV3.providers.SessionDataProvider
import com.instabug.library.util.DeviceStateProvider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.Executor

internal class RatingDialogDetector(
    private val sessionExecutor: Executor,
    private val sessionDataProvider: SessionDataProvider,
    private val keyboardDurationDetector: KeyboardDurationDetector,
    private val ratingDialogDetectionConfigs: RatingDialogDetectionConfigs,
    private val sessionConfigurations: SessionConfigurations
) : RatingDialogDetectionHandler {
    /**
     * Null means not yet recorded for the current dialog session. Written only from tasks run on
     * the session executor.
     */
    private var sessionStartTime: Long? = null
    private var sessionEndTime: Long? = null
    /**
     * Despite the name, onSessionEnded stores a wall-clock time in microseconds here, while the
     * start and end fields use monotonic microseconds.
     */
    private var keyboardDuration: Long? = null

    override fun onActivityResumed(activity: Activity) {
        // handled on the session executor
        sessionExecutor.execute { checkPlayCoreActivity(activity) }
    }

    override fun onSessionStarted(activityName: String?) {
        // Captured before posting, so queue delay does not shift the recorded start.
        val sessionStartTime = currentTimeMicros()
        if (isPlayCoreActivity(activityName)) {
            postEnabledIoTask {
                sessionExecutor.execute {
                    setSessionStartTime(sessionStartTime)
                }
            }
        }
    }

    override fun onSessionEnded(activityName: String?) {
        val sessionEndTime = currentTimeMicros()
        // Wall-clock milliseconds converted to microseconds, e.g. 2_000 ms becomes 2_000_000.
        val keyboardEndTime = System.currentTimeMillis() * 1000
        if (isPlayCoreActivity(activityName)) {
            // runs only when detection is enabled; session data is cleared only after a successful report
            postEnabledIoTask {
                sessionExecutor.execute {
                    // Failures are reported and logged but not rethrown, so the executor keeps
                    // running later tasks.
                    runCatching {
                        setSessionEndTime(sessionEndTime)
                        setKeyboardDuration(keyboardEndTime)

                        reportRatingDialogSession()

                        clearSessionData()
                    }.onFailure { throwable ->
                        val errorMessage = "Error while ending RatingDialogDetection ".constructErrorMessage(throwable)
                        InstabugCore.reportError(throwable, errorMessage)
                        InstabugSDKLogger.e("IBG-Core", errorMessage, throwable)
                    }
                }
            }
        }
    }

    private fun checkPlayCoreActivity(activity: Activity) {
        // Only the activity class's simple name is compared, not its package.
        if (isPlayCoreActivity(activity::class.simpleName)) {
            postEnabledIoTaskToMain(task = ActivityInitTask(this@RatingDialogDetector, activity))
        }
    }

    private fun reportRatingDialogSession() {
        // Missing values default to 0, which the validity check below rejects.
        val activitySessionStartTime = sessionStartTime ?: 0L
        val activitySessionEndTime = sessionEndTime ?: 0L
        val playCoreKeyboardDistance = keyboardDuration ?: 0L

        if (!isRatingDialogSessionValid()) return

        // The keyboard value is read only on Android R and above, the same versions where
        // ActivityInitTask initializes the detector.
        val hasKeyboard = if (DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.R) keyboardDurationDetector.getKeyboardDuration() else 0L
        val playCoreActivityData = RatingDialogData(
            playCoreKeyboardDistance,
            activitySessionEndTime - activitySessionStartTime,
            hasKeyboard
        )
        SessionManager.emitEvent(SessionEvent.RatingDialog(playCoreActivityData), true)
    }

    /**
     * Every value must be set and positive, the session must be active, and the end must follow
     * the start, so a zero or reversed span is never reported.
     */
    private fun isRatingDialogSessionValid(): Boolean =
        sessionDataProvider.isSessionActive() && sessionStartTime.let { it != null && it > 0L }
            && sessionEndTime.let { it != null && it > 0L }
            && keyboardDuration.let { it != null && it > 0L }
            && (sessionEndTime ?: 0) > (sessionStartTime ?: 0)

    private fun clearSessionData() {
        // Resets the detector only on the versions where it was initialized.
        if (DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.R) {
            keyboardDurationDetector.reset()
        }
        sessionStartTime = null
        sessionEndTime = null
        keyboardDuration = null
    }

    /**
     * A null name gives false; surrounding whitespace is ignored.
     */
    private fun isPlayCoreActivity(simpleName: String?) =
        simpleName?.trim() == "PlayCoreDialogWrapperActivity"

    /**
     * Uses the monotonic clock, which suits differences between two readings but not absolute
     * times.
     */
    private fun currentTimeMicros() = System.nanoTime() / 1000

    fun setSessionStartTime(startTime: Long?) {
        sessionStartTime = startTime
    }

    fun setSessionEndTime(endTime: Long?) {
        sessionEndTime = endTime
    }

    fun setKeyboardDuration(keyboardDistance: Long?) {
        keyboardDuration = keyboardDistance
    }

    private fun postEnabledIoTask(task: () -> Unit) {
        // All tasks share one named ordered queue, so start and end tasks run in the order they
        // were posted. The enabled flags are read when the task runs, not when it is posted.
        PoolProvider.postOrderedIOTask("RATING_DIALOG_EXECUTOR") { runIfEnabled(task) }
    }

    /**
     * The enabled check runs on the IO queue, and only then is the task handed to the main thread,
     * where activity work belongs.
     */
    private fun postEnabledIoTaskToMain(task: () -> Unit) {
        PoolProvider.postOrderedIOTask("RATING_DIALOG_EXECUTOR") {
            postMainThreadIfEnabled(task)
        }
    }

    private fun postMainThreadIfEnabled(task: () -> Unit) {
        runIfEnabled {
            PoolProvider.postMainThreadTask { task() }
        }
    }

    private fun runIfEnabled(task: () -> Unit) {
        if (isRatingDialogDetectionEnabled()) task()
    }

    /**
     * Both the feature configuration and sessions in general must be enabled.
     */
    private fun isRatingDialogDetectionEnabled() =
        ratingDialogDetectionConfigs.isEnabled() && sessionConfigurations.isSessionEnabled()

    /**
     * Invoked on the main thread through postEnabledIoTaskToMain. Below Android R it only logs,
     * and errors are reported and logged rather than thrown.
     */
    internal class ActivityInitTask(
        private val detector: RatingDialogDetector,
        private val activity: Activity
    ) : () -> Unit {
        override fun invoke() {
            runCatching {
                if (DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.R) {
                    detector.keyboardDurationDetector.initialize(activity)
                } else InstabugSDKLogger.d("IBG-Core", "Skipping keyboard duration detection")
            }.onFailure { throwable ->
                val errorMessage = "Error while initializing RatingDialogDetection ".constructErrorMessage(throwable)
                InstabugCore.reportError(throwable, errorMessage)
                InstabugSDKLogger.e("IBG-Core", errorMessage, throwable)
            }
        }
    }
}
