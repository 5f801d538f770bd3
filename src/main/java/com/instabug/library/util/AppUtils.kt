/*
 * Reports which package installed this app, picking the platform API that fits the running OS
 * level, and whether this app's process is currently in the foreground. Both methods accept a null
 * Context and then return null or false instead of throwing.
 */
package com.instabug.library.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi

object AppUtils {

    @JvmStatic
    fun getInstallerPackageName(context: Context?): String? = context?.let {
        if (DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.R) {
            getPostAndroidRInstallerPackage(it.packageManager ?: return null, it)
        } else {
            getPreAndroidRInstallerPackage(it.packageManager ?: return null, it)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getPostAndroidRInstallerPackage(packageManager: PackageManager, context: Context): String? = try {
        packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    } catch (e: Throwable) {
        getPreAndroidRInstallerPackage(packageManager, context)
    }

    @Suppress("DEPRECATION")
    private fun getPreAndroidRInstallerPackage(packageManager: PackageManager, context: Context) =
        packageManager.getInstallerPackageName(context.applicationContext.packageName)

    @JvmStatic
    fun isAppForeground(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val packageName = context?.packageName
        // A null ActivityManager or process list becomes an empty list, so the result is false. A
        // match needs foreground importance and a process name exactly equal to the package name.
        return manager?.runningAppProcesses.orEmpty().any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == packageName
        }
    }

}
