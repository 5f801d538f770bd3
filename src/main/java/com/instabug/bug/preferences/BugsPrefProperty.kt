/*
 * Provides preference properties stored in the bug reporting shared preferences file, which is
 * looked up lazily through the application context.
 */
package com.instabug.bug.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import com.instabug.library.util.nullRetryLazy

class BugsPrefProperty<T>(
    key: String,
    defaultValue: T
) : PreferencesProperty<T>(key, defaultValue) {
    override val pref: SharedPreferences?
        get() = bugsPreferences
}

/**
 * Turns a key-to-default pair, such as a PrefSpecs entry, into a property.
 */
fun <T> bugsPref(spec: Pair<String, T>): BugsPrefProperty<T> =
    BugsPrefProperty(spec.first, spec.second)

/**
 * Access to the bugs section shared prefs.
 */
val bugsPreferences: SharedPreferences? by nullRetryLazy {
    // Yields null while the application context is null.
    Instabug.getApplicationContext()?.run {
        CoreServiceLocator.getInstabugSharedPreferences(this, "instabug_bug_reporting")
    }
}
