package com.instabug.library.internal.sharedpreferences

import com.instabug.library.percentagefeatures.PercentageFeature
import kotlin.reflect.KProperty

/** Makes the preference properties a part keeps its settings in. */
interface PreferencesPropertyFactory {
    fun <T> create(key: String, default: T): PreferencesProperty<T>
}

/** Properties in the core's preferences; a percentage feature is kept as its JSON. */
fun corePrefFactory(): PreferencesPropertyFactory = object : PreferencesPropertyFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(key: String, default: T): PreferencesProperty<T> =
        if (default is PercentageFeature) PercentagePreferenceProperty(key, default) as PreferencesProperty<T>
        else corePref(key, default)
}

fun corePercentagePref(key: String): PreferencesProperty<PercentageFeature?> =
    PercentagePreferenceProperty(key, PercentageFeature())

private class PercentagePreferenceProperty(key: String, default: PercentageFeature?) :
    PreferencesProperty<PercentageFeature?>(key, default) {

    // Each read gives a new object, so changing it changes nothing stored until it is set back.
    override fun readValue(): PercentageFeature? {
        val json = pref?.getString(key, null) ?: defaultValue?.toJson() ?: return null
        return PercentageFeature().apply { fromJson(json) }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: PercentageFeature?) {
        if (value == null) clearPersistedValue() else pref?.edit()?.putString(key, value.toJson())?.apply()
    }
}
