/*
 * Reads the debuggable flag from the app's ApplicationInfo on each access, and gives false when no
 * application context exists.
 */
package com.instabug.apm.util.debug

import android.content.pm.ApplicationInfo
import com.instabug.library.Instabug

class DebugUtilsImpl : DebugUtils {
    override val isAppDebuggable: Boolean
        get() = Instabug.getApplicationContext()?.applicationInfo
            ?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false
}
