@file:JvmName("APMPrefPropertyKt")

package com.instabug.apm.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator

private const val APM_PREFERENCES_NAME = "instabug_apm"

/** The APM's own preferences file, or null before the SDK has a context. */
fun getApmPreferences(): SharedPreferences? =
    Instabug.getApplicationContext()?.let { CoreServiceLocator.getInstabugSharedPreferences(it, APM_PREFERENCES_NAME) }
