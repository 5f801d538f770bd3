/*
 * Holds settings shared by captors; the context and saving directory are fetched through their
 * getters on every read, while the scheduler is fixed at construction.
 */
package com.instabug.commons.snapshot

import android.content.Context
import java.io.File
import java.util.concurrent.ScheduledExecutorService

/**
 * configuration class for common settings of captors.
 */
class CaptorConfigurations(
    private val ctxGetter: () -> Context,
    private val savingDirectoryGetter: () -> File,
    val scheduler: ScheduledExecutorService
) {
    val ctx get() = ctxGetter()
    val savingDirectory get() = savingDirectoryGetter()
}
