/*
 * Creates an APMPreferenceProperty bound to the one SharedPreferences passed in at construction,
 * so every property this factory makes reads and writes that same store.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class APMPreferencePropertyFactoryImpl(
    private val sharedPreferences: SharedPreferences
) : APMPreferencePropertyFactory {
    override fun <T> create(key: String, defaultValue: T): PreferencesProperty<T> {
        return APMPreferenceProperty(
            sharedPreferences,
            key,
            defaultValue
        )
    }

}
