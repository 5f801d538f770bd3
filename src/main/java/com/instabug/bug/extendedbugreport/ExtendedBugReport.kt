package com.instabug.bug.extendedbugreport

import android.content.Context
import com.instabug.bug.R
import com.instabug.bug.model.ExtraReportField
import com.instabug.bug.settings.BugSettings

object ExtendedBugReport {
    /** Whether the report screen asks for the extended fields, and whether they must be filled. */
    enum class State { DISABLED, ENABLED_WITH_OPTIONAL_FIELDS, ENABLED_WITH_REQUIRED_FIELDS }

    /** Steps to reproduce, actual and expected result, with the app's hints where it set them. */
    @JvmStatic
    fun getFields(context: Context, state: State): List<ExtraReportField> {
        val settings = BugSettings.getInstance()
        return listOf(
            Triple("steps_to_reproduce", settings.extendedBugReportHint1, R.string.ibg_bug_extended_steps),
            Triple("actual_result", settings.extendedBugReportHint2, R.string.ibg_bug_extended_actual),
            Triple("expected_result", settings.extendedBugReportHint3, R.string.ibg_bug_extended_expected)
        ).map { (id, hint, default) ->
            val unlocalized = context.getString(default)
            ExtraReportField(id, hint ?: unlocalized, unlocalized, null, state == State.ENABLED_WITH_REQUIRED_FIELDS)
        }
    }
}
