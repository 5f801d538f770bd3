/*
 * Compares the context's self-permission check with PERMISSION_GRANTED; any other result gives
 * false.
 */
package com.instabug.bug.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Whether the app holds a permission. */
object PermissionsUtils {
    @JvmStatic
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
