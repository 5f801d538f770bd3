package com.instabug.library

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.logscollection.DataWatcher
import com.instabug.library.logscollection.WatchersHolder
import java.io.File

/** A cache directory split by span (session): one sub-directory per span id. */
interface SpansCacheDirectory {
    val currentSpanDirectory: File?
    fun getSpanDirectory(spanId: String): File?
}

/** A spans cache directory whose old spans are kept while parts watch them. */
interface WatchableSpansCacheDirectory : SpansCacheDirectory, DataWatcher

/** The repro screenshots of each session, under the SDK's directory. */
internal class ReproScreenshotsCacheDirectory : WatchableSpansCacheDirectory, WatchersHolder() {
    private val root: File? get() = Instabug.getApplicationContext()?.let { File(DiskUtils.getInstabugInternalDirectory(it), "repro-screenshots") }
    override val currentSpanDirectory: File? get() = InstabugCore.getRunningSession()?.id?.let(::getSpanDirectory)
    override fun getSpanDirectory(spanId: String): File? = root?.let { File(it, spanId) }
}
