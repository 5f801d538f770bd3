/*
 * Shrinks a width and height pair until both fit within the given maximums, dividing both by the
 * same rounded aspect ratio so that they stay in proportion.
 */
package com.instabug.bug.internal.video

import kotlin.math.roundToLong

object BugsVideoUtils {
    /**
     * this methods handle any kind of fixing dimentions issue
     * returns double array [width, height]
     */
    @JvmStatic
    fun getDimensInBounded(
        actualWidth: Double,
        actualHeight: Double,
        maxSupportedWidth: Double,
        maxSupportedHeight: Double
    ): DoubleArray {
        var width = actualWidth
        var height = actualHeight
        // get dimens ration
        val ratio = (if (width > height) width / height else height / width).roundToLong()
            .toDouble() //get the bigger val and divide by smaller(the result is integer)
        // Example: 1920x1080 gives ratio 1.78, which rounds to 2. With a maximum of 1280x720, one
        // pass gives 960x540, which fits.
        while (maxSupportedWidth < width || maxSupportedHeight < height) {
            width /= ratio
            height /= ratio
        }
        return doubleArrayOf(width, height)
    }
}
