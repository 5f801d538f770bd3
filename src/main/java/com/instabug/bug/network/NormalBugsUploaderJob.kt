/*
 * Singleton upload job that supplies the shared bug-upload flow with the bugs the database helper
 * returns as normal bugs. It does nothing extra after each upload.
 */
package com.instabug.bug.network

import android.content.Context
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.model.Bug

internal class NormalBugsUploaderJob private constructor() : InstabugBugsUploaderJob() {

    override fun getBugs(context: Context): List<Bug> {
        return ServiceLocator.getBugReportsDbHelper().retrieveNormalBugs(context)
    }

    /**
     * No follow-up step is taken for these bugs.
     */
    override fun onBugUploaded() {}

    companion object {
        // singleton instance
        private val INSTANCE = NormalBugsUploaderJob()

        /**
         * Get instance of class
         *
         * @return instance of class
         */
        @JvmStatic
        fun getInstance(): NormalBugsUploaderJob {
            return INSTANCE
        }
    }
}
