package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in shared preferences under [key]; reads give [defaultValue] while nothing is
 * stored (or no preferences can be had yet). The type of the default picks how it is stored.
 */
open class PreferencesProperty<T>(
    protected val key: String,
    protected val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    /** The preferences the value lives in: the core's, unless a part's property says otherwise. */
    open val pref: SharedPreferences?
        get() = Instabug.getApplicationContext()?.let { CoreServiceLocator.getInstabugSharedPreferences(it, CORE_PREFS) }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = readValue()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = persistValue(value)

    @Suppress("UNCHECKED_CAST")
    protected open fun readValue(): T {
        val prefs = pref ?: return defaultValue
        if (!prefs.contains(key)) return defaultValue
        return when (defaultValue) {
            is Boolean -> prefs.getBoolean(key, defaultValue)
            is Int -> prefs.getInt(key, defaultValue)
            is Long -> prefs.getLong(key, defaultValue)
            is Float -> prefs.getFloat(key, defaultValue)
            is String -> prefs.getString(key, defaultValue)
            is Set<*> -> prefs.getStringSet(key, defaultValue as Set<String>)
            else -> prefs.getString(key, null)
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    protected fun persistValue(value: T) {
        val editor = pref?.edit() ?: return
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    protected fun clearPersistedValue() {
        pref?.edit()?.remove(key)?.apply()
    }

    /** Forgets the stored value, so that reads give the default again. */
    open fun clear() = clearPersistedValue()

    companion object {
        const val CORE_PREFS = "instabug"
    }
}

/** A property in the core's preferences. */
fun <T> corePref(key: String, defaultValue: T): PreferencesProperty<T> = PreferencesProperty(key, defaultValue)

fun <T> corePref(keyValue: Pair<String, T>): PreferencesProperty<T> = corePref(keyValue.first, keyValue.second)
