package com.instabug.bug.invocation.invoker

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi

/** The system tells of a screenshot of the app's screen: [onCaptured] runs. */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
internal class IBGRegistryScreenCaptureCallback(private val onCaptured: () -> Unit) : Activity.ScreenCaptureCallback {
    override fun onScreenCaptured() = onCaptured()
}
