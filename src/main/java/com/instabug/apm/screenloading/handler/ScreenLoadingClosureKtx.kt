package com.instabug.apm.screenloading.handler

import android.app.Activity

/** The check the decompiled *InlinedRunIfCanHandleScreenLoadingClosure copies call from outside. */
internal fun NativeScreenLoadingHandlerImpl.isValidToHandleScreenLoading(activity: Activity): Boolean =
    activity.isValidToHandleScreenLoading()
