/*
 * Binds a generic preference property to the crash preferences file, so its reads and writes go
 * through getCrashesPreferences.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class CrashPrefProperty<T>(key: String, defaultValue: T) :
    PreferencesProperty<T>(key, defaultValue) {

    override val pref: SharedPreferences?
        get() = getCrashesPreferences()
}
