/*
 * Contract for starting and stopping screen-capture detection on an activity.
 */
package com.instabug.bug.invocation.invoker

import android.app.Activity

interface ScreenshotCaptorRegistry {
    fun startSdkCaptureScreenShot(activity: Activity)

    fun stopSdkCaptureScreenShot(activity: Activity)
}
