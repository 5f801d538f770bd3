/*
 * Reads and writes SharedPreferences while tolerating a null instance: a write is skipped and a
 * read returns the given default.
 */
package com.instabug.commons.utils

import android.content.SharedPreferences

object SharedPreferencesUtils {
    fun writeBoolean(key: String, value: Boolean, preferences: SharedPreferences?) {
        preferences?.edit()?.run {
            putBoolean(key, value)
            // apply writes to disk asynchronously, so a read straight after sees the new in-memory
            // value while the disk write may still be pending.
            apply()
        }
    }

    fun readBoolean(key: String, defValue: Boolean, preferences: SharedPreferences?): Boolean {
        return preferences?.getBoolean(key, defValue) ?: defValue
    }

    fun readFloat(key: String, defValue: Float, preferences: SharedPreferences?): Float {
        return preferences?.getFloat(key, defValue) ?: defValue
    }

    fun readLong(key: String, defValue: Long, preferences: SharedPreferences?): Long {
        return preferences?.getLong(key, defValue) ?: defValue
    }
}
