/*
 * Builds an app launch cache record from the stage timings held by a launch data repository, for
 * the launch types "hot", "warm" and "cold". The public entry point copies the repository's stages
 * and gives up when the activity-start stage is absent. Otherwise it hands off to a per-type
 * update that sets the start time, the duration and a string map of stage timings. The stage maps
 * nest: the hot keys are the base, warm adds the activity-creation keys, and cold adds the
 * app-creation keys on top of warm.
 */
package com.instabug.apm.lifecycle

import com.instabug.apm.cache.model.AppLaunchCacheModel
import com.instabug.apm.model.AppLaunchStage
import com.instabug.apm.model.AppLaunchStageDetails

import java.util.HashMap

internal class AppLaunchModelFactoryImpl : AppLaunchModelFactory {

    private fun getColdAppLaunchStages(
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Cold builds on warm, which builds on hot, so the result holds all six timing keys plus
        // the early-end marker when it applies.
        val stagesMap = getWarmAppLaunchStages(stages, appLaunchDataRepository)
        val appOnCreateDetails = stages[AppLaunchStage.APP_CREATION]

        stagesMap["ap_on_c_mus_st"] =
            (appOnCreateDetails?.startTimeStampMicro ?: 0).toString()
        stagesMap["ap_on_c_mus"] =
            (appOnCreateDetails?.durationMicro ?: 0).toString()
        return stagesMap
    }

    private fun getHotAppLaunchStages(
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        val stagesMap = HashMap<String, String>()
        val activityStartDetails = stages[AppLaunchStage.ACTIVITY_START]

        // A missing stage is written as "0" rather than leaving its key out, so every key for the
        // launch type is always present.
        stagesMap["ac_on_st_mus_st"] =
            (activityStartDetails?.startTimeStampMicro ?: 0).toString()
        stagesMap["ac_on_st_mus"] =
            (activityStartDetails?.durationMicro ?: 0).toString()
        // The early-end marker key is added only when the repository flag is set, and its value is
        // always "0".
        if (appLaunchDataRepository.isEndAppLaunchCalledEarly) {
            stagesMap["eal_mus"] = 0.toString()
        }
        return stagesMap
    }

    private fun getWarmAppLaunchStages(
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        val stagesMap = getHotAppLaunchStages(stages, appLaunchDataRepository)
        val activityOnCreateDetails = stages[AppLaunchStage.ACTIVITY_CREATION]

        stagesMap["ac_on_c_mus_st"] =
            (activityOnCreateDetails?.startTimeStampMicro ?: 0).toString()
        stagesMap["ac_on_c_mus"] =
            (activityOnCreateDetails?.durationMicro ?: 0).toString()

        return stagesMap
    }

    private fun updateAppLaunchStartTimeAndDuration(
        appLaunchModel: AppLaunchCacheModel,
        startStage: AppLaunchStageDetails?,
        endStage: AppLaunchStageDetails?
    ) {
        // If either stage is missing, startTime and duration keep the values a new
        // AppLaunchCacheModel has.
        if (startStage == null || endStage == null) return

        appLaunchModel.startTime = startStage.startTimeStampMicro
        // Duration runs from the start stage's beginning to the end stage's finish. For example, a
        // stage start of 1000 and an end of 5000 give 4000.
        appLaunchModel.duration = (endStage.stageEndTimeMicro - startStage.stageStartTimeMicro)
    }

    private fun updateColdAppLaunchModel(
        model: AppLaunchCacheModel,
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // A cold launch is timed from application creation through activity start.
        updateAppLaunchStartTimeAndDuration(
            model,
            startStage = stages[AppLaunchStage.APP_CREATION],
            endStage = stages[AppLaunchStage.ACTIVITY_START]
        )

        model.stages = getColdAppLaunchStages(stages, appLaunchDataRepository)
    }

    private fun updateHotAppLaunchModel(
        model: AppLaunchCacheModel,
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // ACTIVITY_START -for both start/end ... a point in time
        updateAppLaunchStartTimeAndDuration(
            model,
            stages[AppLaunchStage.ACTIVITY_START],
            stages[AppLaunchStage.ACTIVITY_START]
        )

        model.stages = getHotAppLaunchStages(stages, appLaunchDataRepository)
    }

    private fun updateWarmAppLaunchModel(
        model: AppLaunchCacheModel,
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // A warm launch is timed from activity creation through activity start.
        updateAppLaunchStartTimeAndDuration(
            model,
            startStage = stages[AppLaunchStage.ACTIVITY_CREATION],
            endStage = stages[AppLaunchStage.ACTIVITY_START]
        )

        model.stages = getWarmAppLaunchStages(stages, appLaunchDataRepository)
    }

    override fun createAppLaunchModelIfPossible(
        screenName: String,
        type: String,
        appLaunchDataRepository: AppLaunchDataRepository
    ): AppLaunchCacheModel? {
        // toMap takes a snapshot, so later repository changes do not affect this build.
        val stagesMap = appLaunchDataRepository.getAppLaunchStages().toMap()

        // Every launch type ends its timing at this stage, so without it no model is built.
        stagesMap[AppLaunchStage.ACTIVITY_START]
            ?: return null //activity start is mandatory to be there

        val model = AppLaunchCacheModel()
        model.screenName = screenName
        model.type = type

        // Any other type string matches no branch, so the returned model carries only the screen
        // name and type.
        when (type) {
            "hot" -> updateHotAppLaunchModel(model, stagesMap, appLaunchDataRepository)
            "cold" -> updateColdAppLaunchModel(model, stagesMap, appLaunchDataRepository)
            "warm" -> updateWarmAppLaunchModel(model, stagesMap, appLaunchDataRepository)
        }

        return model
    }

}
