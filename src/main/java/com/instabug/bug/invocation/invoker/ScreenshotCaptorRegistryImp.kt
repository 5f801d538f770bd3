/*
 * Registers and unregisters one shared screen-capture callback on an activity, but only while the
 * DETECT_SCREEN_CAPTURE permission is held. Both paths check the permission first and log a
 * warning when it is missing. They wrap the platform call in runCatching, so any thrown error is
 * reported to the SDK and logged instead of reaching the caller. The callback is fixed at
 * construction, so stop removes exactly the instance that start added.
 */
package com.instabug.bug.invocation.invoker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import com.instabug.bug.utils.PermissionsUtils
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.threading.PoolProvider

@SuppressLint("NewApi")
internal class ScreenshotCaptorRegistryImp(
    private val ibgRegistryScreenCaptureCallback: IBGRegistryScreenCaptureCallback
) :
    ScreenshotCaptorRegistry {
    /**
     * Returns the permission result unchanged. The also block only adds a warning log when the
     * result is false.
     */
    private fun isPermissionGranted(activity: Activity) =
        PermissionsUtils.isPermissionGranted(
            activity.applicationContext,
            Manifest.permission.DETECT_SCREEN_CAPTURE
        ).also {
            if (!it) InstabugSDKLogger.w(
                "IBG-Core",
                "DETECT_SCREEN_CAPTURE permission is not granted"
            )
        }

    override fun stopSdkCaptureScreenShot(activity: Activity) {
        runCatching {
            if (isPermissionGranted(activity)) {
                // Skipped when the permission is missing, which matches start, since registration
                // never happened in that case.
                activity.unregisterScreenCaptureCallback(ibgRegistryScreenCaptureCallback)
            }
        }.onFailure { throwable ->
            val message =
                constructErrorMessage(
                    "Error happened while unregistering ScreenCaptureCallback",
                    throwable
                )
            InstabugCore.reportError(throwable, message)
            InstabugSDKLogger.e("IBG-Core", message, throwable)
        }
    }

    override fun startSdkCaptureScreenShot(activity: Activity) {
        runCatching {
            if (isPermissionGranted(activity)) {
                // Screen-capture notifications are delivered on the SDK's IO executor rather than
                // the calling thread.
                activity.registerScreenCaptureCallback(
                    PoolProvider.getInstance().getIOExecutor(),
                    ibgRegistryScreenCaptureCallback
                )
            }
        }.onFailure { throwable ->
            val message =
                constructErrorMessage(
                    "Error happened while registering ScreenCaptureCallback",
                    throwable
                )
            InstabugCore.reportError(throwable, message)
            InstabugSDKLogger.e("IBG-Core", message, throwable)
        }
    }
}
