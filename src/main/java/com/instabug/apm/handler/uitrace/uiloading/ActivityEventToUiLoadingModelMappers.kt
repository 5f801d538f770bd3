package com.instabug.apm.handler.uitrace.uiloading

import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.model.EmptyTimeMetric
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Builds the screen-loading model from UiLoadingMetricHandler's slots (0 pre-create, 1 create,
 * 2 post-create, 3 pre-start, 4 start, 5 post-start, 6 pre-resume, 7 resume, 8 post-resume,
 * 9 resume post-run, 10 endScreenLoading). Each stage is given by the slots that open and close it;
 * the model runs from the first stage's opening to endScreenLoading, or else to the last stage's close.
 */
abstract class StagedActivityEventToUiLoadingModelMapper(
    private val stageSlots: List<Triple<String, Int, Int>>,
) : ActivityEventToUiLoadingModelMapper {

    override fun getUiLoadingModel(activityEvents: Array<EventTimeMetricCapture>): UiLoadingModel? {
        fun at(index: Int) = activityEvents.getOrNull(index)?.takeUnless { it is EmptyTimeMetric }
        val first = at(stageSlots.first().second) ?: return null
        val last = at(10) ?: at(stageSlots.last().third) ?: return null
        return UiLoadingModel().apply {
            startTimeStampMicro = first.timeStampMicro
            durationInMicro = last.getDurationMicroStartingFrom(first)
            for ((key, open, close) in stageSlots) {
                val start = at(open) ?: continue
                val end = at(close) ?: continue
                addStage(key + "_st", start.timeStampMicro)
                addStage(key, end.getDurationMicroStartingFrom(start))
            }
        }
    }
}

/** API 29+: each stage runs from its pre- to its post- callback. */
class AdvancedActivityEventToUiLoadingModelMapper : StagedActivityEventToUiLoadingModelMapper(
    listOf(Triple("ac_on_c_mus", 0, 2), Triple("ac_on_st_mus", 3, 5), Triple("ac_on_r_mus", 6, 8))
)

/** Before API 29: each stage runs from its callback to the next one, onResume to the post-run. */
class DefaultActivityEventToUiLoadingModelMapper : StagedActivityEventToUiLoadingModelMapper(
    listOf(Triple("ac_on_c_mus", 1, 4), Triple("ac_on_st_mus", 4, 7), Triple("ac_on_r_mus", 7, 9))
)
