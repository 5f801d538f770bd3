package com.instabug.library.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    @JvmStatic
    fun format(timeMillis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.US).format(Date(timeMillis))
}
