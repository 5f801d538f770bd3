package com.instabug.bug.invocation.invoker

import android.app.Activity
import androidx.annotation.RequiresApi

/** The system tells of a screenshot of the app's screen: [onCaptured] runs. */
@RequiresApi(34)
internal class IBGRegistryScreenCaptureCallback(private val onCaptured: () -> Unit) : Activity.ScreenCaptureCallback {
    override fun onScreenCaptured() = onCaptured()
}
