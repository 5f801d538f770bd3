/*
 * Binds a strategy-based weak preference property to the crash preferences file. The strategy
 * decides how values are encoded, and the storage may be null.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.internal.sharedpreferences.WeakPreferencesProperty

internal class CrashWeakPrefProperty<T>(
    key: String,
    strategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
) : WeakPreferencesProperty<T>(key, strategy) {

    override fun getPreference(): SharedPreferences? {
        return getCrashesPreferences()
    }
}
