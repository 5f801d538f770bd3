/*
 * Kotlin extension functions on Crash that forward to Crash.Factory, so call sites can attach
 * repro screenshots or update repro interactions on a crash directly.
 */
package com.instabug.crash.utils

import android.content.Context
import com.instabug.crash.models.Crash

internal fun Crash.addReproScreenshotsAttachmentIfApplicable(context: Context) {
    Crash.Factory.addReproScreenshotsAttachmentIfApplicable(this, context)
}

internal fun Crash.updateReproInteractionsIfApplicable() {
    Crash.Factory.updateReproInteractionsIfApplicable(this)
}
