/*
 * Builds ReadOnceAPMPreferenceProperty instances, which differ from the plain factory's output in
 * that setting a value only persists it to storage.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class ReadOnceAPMPreferencePropertyFactoryImpl(
    private val sharedPreferences: SharedPreferences
) : APMPreferencePropertyFactory {

    override fun <T> create(
        key: String,
        defaultValue: T
    ): PreferencesProperty<T> {
        // Named arguments bind the one SharedPreferences store shared by every property made here.
        return ReadOnceAPMPreferenceProperty(
            sharedPreferences = sharedPreferences,
            key = key,
            defaultValue = defaultValue
        )
    }
}
