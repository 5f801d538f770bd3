package com.instabug.crash.network

import com.instabug.crash.models.Crash
import java.util.concurrent.Future

/**
 * Crash Metadata Uploader
 * To enable the crash uploading in Synchronize way
 */
fun interface CrashMetadataImmediateUploader {
    operator fun invoke(crash: Crash): Future<Runnable>
}
