/*
 * Keeps the early-crash capture flag in a private shared-preferences file. The flag reads as false
 * when the context is null, the preferences cannot be opened or the key was never written. The
 * preferences and the editor are each opened lazily on first use and reused afterwards, and writes
 * use apply, so they are not synchronous.
 */
package com.instabug.early_crash.configurations

import android.content.Context
import android.content.SharedPreferences

internal class EarlyCrashesConfigPersistence(private val context: Context?) {

    private val sharedPreferences: SharedPreferences? by lazy {
        context?.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
    }

    private val editor: SharedPreferences.Editor? by lazy {
        sharedPreferences?.edit()
    }

    fun isEarlyCrashCaptureEnabled() =
        sharedPreferences?.getBoolean(KEY_EARLY_CRASH_CAPTURE_AVAILABLE, false)
            ?: false

    fun setEarlyCrashCaptureEnabled(enabled: Boolean) {
        editor
            ?.putBoolean(KEY_EARLY_CRASH_CAPTURE_AVAILABLE, enabled)
            ?.apply()
    }

    companion object {
        private const val prefsFileName = "instabug_crash_minimal"
        /**
         * The config handler reads this same key from the remote configuration JSON, so the remote
         * key and the stored key always match.
         */
        const val KEY_EARLY_CRASH_CAPTURE_AVAILABLE = "an_crash_early_capture"
    }
}
