package com.instabug.apm.handler.uitrace.customuitraces

import android.app.Activity

/** UI traces the app starts and ends itself, one at a time. */
interface CustomUiTraceHandler {
    /** Starts a trace named [name] on [activity], ending the running one first. */
    fun startUiTrace(name: String, activity: Activity)

    /** Ends the running trace and stores it; nothing when none runs. */
    fun endUiTrace()
}
