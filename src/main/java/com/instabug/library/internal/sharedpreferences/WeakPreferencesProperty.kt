package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A preference property of any type, read and written by its [ReadWriteStrategy]. */
abstract class ReadWriteStrategyPreferenceProperty<T>(
    protected val key: String,
    protected val strategy: ReadWriteStrategy<T>
) : ReadWriteProperty<Any?, T?> {
    /** How a value is read from and put into shared preferences. */
    interface ReadWriteStrategy<T> {
        fun SharedPreferences.get(key: String, defaultValue: T): T
        fun SharedPreferences.Editor.put(key: String, value: T): SharedPreferences.Editor
    }

    abstract fun getPreference(): SharedPreferences?

    protected fun read(): T? = getPreference()?.let { with(strategy) { it.get(key, null as T) } }

    protected fun write(value: T?) {
        getPreference()?.edit()?.let { with(strategy) { it.put(key, value as T) } }?.apply()
    }
}

/** A strategy property that keeps the last value read only weakly, so memory can take it back. */
abstract class WeakPreferencesProperty<T>(key: String, strategy: ReadWriteStrategy<T>) :
    ReadWriteStrategyPreferenceProperty<T>(key, strategy) {
    private var cached: WeakReference<T>? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        cached?.get() ?: read()?.also { cached = WeakReference(it) }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        cached = value?.let { WeakReference(it) }
        write(value)
    }
}
