/*
 * Provides one lazily opened crash preferences file and factories that build properties bound to
 * it. Both property classes get their storage from getCrashesPreferences, which can return null
 * before the file can be opened.
 */
@file:JvmName("CrashPrefPropertyKt")

package com.instabug.commons.preferences

import android.content.SharedPreferences

import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.util.nullRetryLazy

import kotlin.Pair

private const val CRASHES_PREF_NAME = "instabug_crash"

// Retries creation while the application context is not yet available
private val crashesPreferencesDelegate = nullRetryLazy {
    Instabug.getApplicationContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(it, CRASHES_PREF_NAME)
    }
}

internal fun getCrashesPreferences(): SharedPreferences? {
    return crashesPreferencesDelegate.value
}

/**
 * The pair's first element becomes the key and its second the default value, matching the entries
 * in PrefSpecs.
 */
internal fun <T> crashPref(keyValue: Pair<String, T>): CrashPrefProperty<T> {
    return CrashPrefProperty(keyValue.first, keyValue.second)
}

internal fun <T> crashWeakPref(
    key: String,
    strategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
) = CrashWeakPrefProperty(key, strategy)
