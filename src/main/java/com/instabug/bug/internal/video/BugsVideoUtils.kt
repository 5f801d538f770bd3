/*
 * Shrinks a width and height pair until both fit within the given maximums, scaling both by the
 * same factor so that they stay in proportion.
 */
package com.instabug.bug.internal.video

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
        // Both sides are scaled by the same factor, the largest that fits both maximums. Example:
        // 1920x1080 with a maximum of 1280x720 gives 1280x720; 1000x1000 with 720x720 gives 720x720.
        if (maxSupportedWidth < width || maxSupportedHeight < height) {
            val scale = minOf(maxSupportedWidth / width, maxSupportedHeight / height)
            width *= scale
            height *= scale
        }
        return doubleArrayOf(width, height)
    }
}
