/*
 * Sanitizes only the wrapped model and keeps the original time capture unchanged.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.model.TimeCaptureBoundModel
import com.instabug.apm.sanitization.Sanitizer

internal fun <T> Sanitizer<T>.sanitizeBoundModel(
        model: TimeCaptureBoundModel<T>
) = TimeCaptureBoundModel(
        model = sanitize(model.model),
        timeCapture = model.timeCapture
)
