package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap

/**
 * A processor responsible for scaling the bitmap
 */
internal class BitmapScaler(private val maxSize: Int = 400) : BitmapProcessor {
    override fun process(bitmap: Bitmap): Bitmap {
        val (newWidth, newHeight) = computeTargetSize(bitmap.width, bitmap.height)

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    // this function reduces each dimension to 1/4th of the original size
    private fun computeTargetSize(width: Int, height: Int): Pair<Int, Int> {
        var newWidth = width * REDUCTION_RATIO
        var newHeight = height * REDUCTION_RATIO

        // if either is below maxSize, scale so that the smaller side equals maxSize
        if (newWidth < maxSize || newHeight < maxSize) {
            val ratio = maxSize.toDouble() / minOf(width, height)
            newWidth = width * ratio
            newHeight = height * ratio
        }

        return newWidth.toInt() to newHeight.toInt()
    }

    private companion object {
        // reduce each dimension of the image to 25% of its original size
        const val REDUCTION_RATIO = 0.25
    }
}
