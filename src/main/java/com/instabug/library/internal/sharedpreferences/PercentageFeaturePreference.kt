package com.instabug.library.internal.sharedpreferences

import com.instabug.library.percentagefeatures.PercentageFeature
import kotlin.reflect.KProperty

/** A [PercentageFeature] kept as JSON in the core's preferences; a new one while nothing is stored. */
internal class PercentageFeaturePreference(key: String) : PreferencesProperty<PercentageFeature?>(key, null) {

    override fun readValue(): PercentageFeature? = PercentageFeature().apply { fromJson(pref?.getString(key, null)) }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: PercentageFeature?) {
        if (value == null) clearPersistedValue() else pref?.edit()?.putString(key, value.toJson())?.apply()
    }
}

internal fun corePercentagePref(key: String): PreferencesProperty<PercentageFeature?> = PercentageFeaturePreference(key)
