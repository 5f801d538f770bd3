/*
 * Abstracts creating a preference property for a given key and default value.
 */
package com.instabug.apm.configuration

import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal interface APMPreferencePropertyFactory {
    fun <T> create(key: String, defaultValue: T): PreferencesProperty<T>
}
