/*
 * A function-like handler that takes a crash details parser and a context, and may throw
 * JSONException.
 */
package com.instabug.commons

import android.content.Context
import com.instabug.commons.threading.CrashDetailsParser
import org.json.JSONException

fun interface IUncaughtExceptionHandlingDelegate {
    @Throws(JSONException::class)
    operator fun invoke(parser: CrashDetailsParser, ctx: Context)
}
