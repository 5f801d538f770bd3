package com.instabug.crash.screenrecording

import com.instabug.crash.utils.CrashReportingUtility

/** Whether the auto screen recording serves crash reports: only while crash reporting is on. */
class ExternalAutoScreenRecordHelper private constructor() {
    val isEnabled: Boolean get() = CrashReportingUtility.isCrashReportingEnabled()

    companion object {
        private val sharedInstance by lazy { ExternalAutoScreenRecordHelper() }

        @JvmStatic
        fun getInstance() = sharedInstance
    }
}
