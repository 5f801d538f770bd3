/*
 * Preference key and default for background ANR availability, defaulting to true.
 */
package com.instabug.bganr

internal val PREF_BG_ANR_AVAILABILITY: Pair<String, Boolean> =
    "bg_anr_availability" to true
