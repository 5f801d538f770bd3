package com.instabug.apm.configuration

import android.content.SharedPreferences

import kotlin.reflect.KProperty

/**
 * A [PreferencesProperty] implementation that loads the value only once,
 * meaning changes to the preference value do not affect the current instance.
 * Updated values are applied to new instances created after storing a new value.
 *
 */
internal open class ReadOnceAPMPreferenceProperty<T>(
    sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : APMPreferenceProperty<T>(
    sharedPreferences, key, defaultValue
) {
    public override fun clear() {
        clearPersistedValue()
    }

    /**
     * Sets the property value by persisting it in SharedPreferences
     *
     * @param thisRef Reference to the object that owns the property.
     * @param property Metadata for the property being set.
     * @param value The new value to be set
     */
    public override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        persistValue(value)
    }
}
