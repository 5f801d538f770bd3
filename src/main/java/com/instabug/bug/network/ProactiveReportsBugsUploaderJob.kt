/*
 * Singleton upload job that supplies the shared bug-upload flow with proactive-reporting bugs from
 * the bug reports database. It logs a diagnostics event each time one is reported as uploaded.
 */
package com.instabug.bug.network

import android.content.Context
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.library.diagnostics.IBGDiagnostics

internal class ProactiveReportsBugsUploaderJob private constructor() : InstabugBugsUploaderJob() {
    private val SDK_EVENT_PROACTIVE_BUG_SENT = "proactive_bugs_sent"
    override fun getBugs(context: Context): List<Bug> {
        return ServiceLocator.getBugReportsDbHelper().retrieveProactiveReportingBugs(context)
    }

    /**
     * Logs one proactive_bugs_sent event per call, so the diagnostics count follows the number of
     * upload notifications.
     */
    override fun onBugUploaded() {
        IBGDiagnostics.logEvent(SDK_EVENT_PROACTIVE_BUG_SENT)
    }

    companion object {
        // singleton instance
        private val INSTANCE = ProactiveReportsBugsUploaderJob()

        /**
         * Get instance of class
         *
         * @return instance of class
         */
        @JvmStatic
        fun getInstance(): ProactiveReportsBugsUploaderJob {
            return INSTANCE
        }
    }
}
