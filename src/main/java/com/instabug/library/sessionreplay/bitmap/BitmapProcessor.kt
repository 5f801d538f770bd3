/*
 * Single-method seams for session replay bitmaps: one transforms a bitmap, the other writes it to
 * a stream.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import java.io.OutputStream

internal fun interface BitmapProcessor {
    fun process(bitmap: Bitmap): Bitmap
}

internal fun interface BitmapEncoder {
    fun encode(bitmap: Bitmap, outStream: OutputStream)
}
