package com.instabug.commons.utils

import com.instabug.library.SpansCacheDirectory
import com.instabug.library.model.State
import java.io.File

/** Drops the state's repro steps when they are off for the issue type (see [getReproConfigurationProviderForCrashType]). */
fun State?.dropReproStepsIfNeeded(issueType: Int) {
    if (getReproConfigurationProviderForCrashType(issueType)?.isReproStepsEnabled != true) this?.clearUserSteps()
}

/** The repro screenshots directory of the state's session when screenshots are on for the issue type, else null. */
fun State.getScreenshotsDir(reproScreenshotsDir: SpansCacheDirectory, issueType: Int): File? =
    sessionId?.takeIf { getReproConfigurationProviderForCrashType(issueType)?.isReproScreenshotsEnabled == true }
        ?.let(reproScreenshotsDir::getSpanDirectory)
