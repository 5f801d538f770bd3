package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigurations
import com.instabug.library.sessionreplay.monitoring.MonitoringException
import java.io.OutputStream

internal class BitmapCompressor(
    private val configurations: SessionReplayConfigurations,
    private val format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
) : BitmapEncoder {

    /**
     * Compresses the given [Bitmap] and saves it into [outStream]
     */
    @Throws(MonitoringException::class)
    override fun encode(bitmap: Bitmap, outStream: OutputStream) {
        val quality = (configurations.screenshotQuality * 100).toInt()
        compress(bitmap, format, quality, outStream)
    }

    @Throws(MonitoringException::class)
    private fun compress(
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int,
        stream: OutputStream,
    ) {
        val couldCompress = runCatching {
            !bitmap.isRecycled && bitmap.compress(format, quality, stream)
        }.onFailure {
            // throw a monitoring Exception with the original exception as cause
            throw MonitoringException(it)
        }.getOrThrow()

        if (!couldCompress) {
            // throw a monitoring Exception without a cause if couldCompress was false
            throw MonitoringException(null)
        }
    }
}
