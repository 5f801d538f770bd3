/*
 * Stores whether surveys are available as a boolean in the surveys SharedPreferences, so the value
 * outlives the process.
 */
package com.instabug.survey.configuration

import com.instabug.survey.preferences.surveysPreferences

/** The surveys' config as last fetched, kept across launches. */
interface SurveysConfigurationsProvider {
    var isSurveysAvailable: Boolean
}

object SurveysConfigurationsProviderImpl : SurveysConfigurationsProvider {
    private const val KEY_AVAILABLE = "surveys_available"

    /**
     * Reads true when the preferences are missing or the key was never written; setting does
     * nothing without preferences.
     */
    override var isSurveysAvailable: Boolean
        get() = surveysPreferences?.getBoolean(KEY_AVAILABLE, true) ?: true
        set(value) {
            surveysPreferences?.edit()?.putBoolean(KEY_AVAILABLE, value)?.apply()
        }
}
