/*
 * Gives null when the model is null; otherwise it gives a non-null copy that keeps the same time
 * capture.
 */
@file:JvmName("TimeCaptureBoundModelKt")

package com.instabug.apm.model

internal fun <T : Any> TimeCaptureBoundModel<T?>.takeIfModelNotNull(): TimeCaptureBoundModel<T>? {
    return model?.let { TimeCaptureBoundModel(it, timeCapture) }
}
