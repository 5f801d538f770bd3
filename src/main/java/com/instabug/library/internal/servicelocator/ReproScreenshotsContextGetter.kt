/*
 * Reads the application context from Instabug at each call; the result may be null.
 */
package com.instabug.library.internal.servicelocator

import android.content.Context

import com.instabug.library.Instabug

internal object ReproScreenshotsContextGetter : () -> Context? {
    override fun invoke(): Context? {
        return Instabug.getApplicationContext()
    }
}
