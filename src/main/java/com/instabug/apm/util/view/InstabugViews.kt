package com.instabug.apm.util.view

import android.app.Activity

object InstabugViews {
    /** The SDK's own screens are not traced. */
    @JvmStatic
    fun isInstabugActivity(activity: Activity?): Boolean =
        activity?.javaClass?.name?.startsWith("com.instabug.") == true
}
