/*
 * Lazily opens the survey module's shared preferences, named instabug_survey, through the core
 * service locator, with the application context supplying the storage.
 */
package com.instabug.survey.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

internal val surveysPreferences: SharedPreferences? by nullRetryLazy {
    // When no application context is available yet, the block yields null instead of preferences.
    Instabug.getApplicationContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(it, "instabug_survey")
    }
}
