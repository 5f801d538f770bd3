package com.instabug.apm.util

import android.util.DisplayMetrics
import kotlin.math.hypot

/** The diagonal of a width x height rectangle as a fraction of the screen's diagonal. */
fun rectangleDiagonalPercentage(width: Double, height: Double, screen: DisplayMetrics): Double =
    hypot(width, height) / hypot(screen.widthPixels.toDouble(), screen.heightPixels.toDouble())
