/*
 * Returns the running device's SDK level through a function.
 */
package com.instabug.library

import android.os.Build

object BuildFieldsProvider {
    @JvmStatic
    fun provideBuildVersion(): Int = Build.VERSION.SDK_INT
}
