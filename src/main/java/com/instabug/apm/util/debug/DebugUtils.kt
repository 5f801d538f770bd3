package com.instabug.apm.util.debug

/** Whether the host app is a debug build. */
interface DebugUtils {
    val isAppDebuggable: Boolean
}
