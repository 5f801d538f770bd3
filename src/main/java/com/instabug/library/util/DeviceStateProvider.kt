package com.instabug.library.util

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics

/** The device's and app's state as the SDK reads it. */
object DeviceStateProvider {

    @JvmStatic
    fun getOSVersion(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /** "versionName (versionCode)", or "Unknown" when the package can't be read. */
    @JvmStatic
    fun getAppVersion(context: Context?): String = runCatching {
        val info = context!!.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${info.longVersionCode})"
    }.getOrDefault("Unknown")
}
