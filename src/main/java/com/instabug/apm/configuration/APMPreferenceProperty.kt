/*
 * Caches a preference value in memory after the first read or any write, with each access
 * synchronized on the property. A read loads from storage only while not loaded. A write updates
 * memory, then persists the value. clear marks the cache stale and removes the stored value, so
 * the next read goes to storage again.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import kotlin.reflect.KProperty

/** A property in the APM preferences, read from them once and then kept in memory. */
internal open class APMPreferenceProperty<T>(
    private val sharedPreferences: SharedPreferences,
    key: String,
    defaultValue: T
) : PreferencesProperty<T>(key, defaultValue) {

    override val pref: SharedPreferences get() = sharedPreferences

    private var loaded = false
    private var value: T = defaultValue

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!loaded) {
            value = readValue()
            loaded = true
        }
        return value
    }

    @Synchronized
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        loaded = true
        persistValue(value)
    }

    @Synchronized
    override fun clear() {
        loaded = false
        clearPersistedValue()
    }
}
