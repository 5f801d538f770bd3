package com.instabug.apm.lifecycle

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.di.Provider
import com.instabug.apm.di.ServiceLocator
import com.instabug.apm.model.AppLaunchStage
import com.instabug.apm.model.AppLaunchStageDetails

/**
 * A launch ends when its first activity resumes. It is "cold" for the first launch of the
 * process (unless the process started in the background), "warm" when an activity had to be
 * created again after the app went to the background, "hot" when it was only started again.
 * Its stages are the app's creation (cold), the activity's creation (cold, warm) and its start.
 */
internal class AppLaunchLifeCycleCallbacksImpl(
    private val didAppStartInBackground: Provider<Boolean>,
    private val isCrossPlatform: Boolean,
    private val appLaunchModelFactory: AppLaunchModelFactory
) : AppLaunchLifeCycleCallbacks {

    private val repository get() = ServiceLocator.getAppLaunchDataRepository()
    private var startedActivities = 0
    private var activityCreatedInLaunch = false

    private fun stage(stage: AppLaunchStage, activity: Activity) = AppLaunchStageDetails().apply {
        stageStartTimeStampMicro = System.currentTimeMillis() * 1000
        stageStartTimeMicro = System.nanoTime() / 1000
        stageScreenName = activity.javaClass.simpleName
    }.also { repository.appLaunchStages[stage] = it }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (repository.isLaunchFinished) return
        val nowMicro = System.nanoTime() / 1000
        repository.appLaunchStages[AppLaunchStage.APP_CREATION]?.takeIf { it.stageEndTimeMicro == 0L }?.stageEndTimeMicro = nowMicro
        stage(AppLaunchStage.ACTIVITY_CREATION, activity)
        activityCreatedInLaunch = true
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (repository.isLaunchFinished) return
        repository.appLaunchStages[AppLaunchStage.ACTIVITY_CREATION]?.takeIf { it.stageEndTimeMicro == 0L }
            ?.stageEndTimeMicro = System.nanoTime() / 1000
        stage(AppLaunchStage.ACTIVITY_START, activity)
    }

    override fun onActivityResumed(activity: Activity) {
        val repository = repository
        if (repository.isLaunchFinished) return
        val start = repository.appLaunchStages[AppLaunchStage.ACTIVITY_START] ?: return
        start.stageEndTimeMicro = System.nanoTime() / 1000
        repository.activityResumeStartTimeStampMicro = System.currentTimeMillis() * 1000
        val type = when {
            repository.isFirstColdLaunch && !didAppStartInBackground() -> COLD
            activityCreatedInLaunch -> WARM
            else -> HOT
        }
        repository.isFirstColdLaunch = false
        repository.isLaunchFinished = true
        repository.lastCapturedAppLaunchType = type
        if (isCrossPlatform && type != COLD) return
        val model = appLaunchModelFactory.createAppLaunchModelIfPossible(repository.getScreenName(type).orEmpty(), type, repository)
            ?: return
        repository.appLaunchCacheModel = model
        ServiceLocator.getSingleThreadExecutor(APM_EXECUTOR).execute {
            val configuration = ServiceLocator.getApmConfigurationProvider()
            val sessionId = ServiceLocator.getSessionHandler().currentSession?.id
            if (sessionId != null && configuration.isAppLaunchEnabled(type)) {
                ServiceLocator.getAppLaunchesHandler().insertAppLaunch(sessionId, model)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            // the app went to the background: the next start is a new (warm or hot) launch
            repository.isAppWasInBG = true
            repository.isLaunchFinished = false
            repository.appLaunchStages.remove(AppLaunchStage.APP_CREATION)
            activityCreatedInLaunch = false
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        const val COLD = "cold"
        const val WARM = "warm"
        const val HOT = "hot"
        /** The APM plugin's executor, on which APM sessions start. */
        const val APM_EXECUTOR = "apm_plugin_executor"
    }
}
