package com.instabug.library.internal.contentprovider

import android.app.Application
import android.content.Context

/** Holds the application given before the SDK is built (e.g. to capture early crashes). */
object InstabugApplicationProvider {
    @Volatile
    private var application: Application? = null

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun getApplicationContext(): Context? = application?.applicationContext
}
