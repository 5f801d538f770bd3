/*
 * Accepts a screen loading model only when its stages map is non-empty and holds a positive value
 * under each of six required keys.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.cache.model.UiLoadingModel
import com.instabug.apm.sanitization.Validator

internal class NativeScreenLoadingStagesValidator : Validator<UiLoadingModel> {

    // Duration and start time offset keys of the create, start and resume stages
    private val mandatoryStagesKeys = arrayOf(
        "ac_on_c_mus",
        "ac_on_st_mus",
        "ac_on_r_mus",
        "ac_on_c_mus_st",
        "ac_on_st_mus_st",
        "ac_on_r_mus_st",
    )

    override fun isValid(item: UiLoadingModel): Boolean {
        // Null or empty stages, a missing key, or a value of 0 all yield false.
        return mandatoryStagesKeys.takeIf {
            item.stages?.isNotEmpty() == true
        }?.all {
            val stageTime = item.stages?.get(it)
            stageTime != null && stageTime > 0
        } ?: false
    }
}
