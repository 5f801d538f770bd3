package com.instabug.crash

import android.app.Application
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logDebug
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.network.InstabugCrashesUploaderJob
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.model.State
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

/** The app's calls on crash reporting. */
object CrashReporting {
    /** Captures crashes from now on, even before the SDK is built (they are sent on its next start). */
    @JvmStatic
    fun enableEarlyCrashCapture(application: Application) {
        EarlyCrashesServiceLocator.setEarlyContext(application)
        InstabugUncaughtExceptionHandler.install()
    }

    /** Sets the callback told of each crash sent (when the backend enables it). */
    @JvmStatic
    fun setOnCrashSentCallback(callback: OnCrashSentCallback?) {
        CommonsLocator.setUserCrashMetadataCallback(callback)
    }

    /** Reports a handled exception as a non-fatal crash, unless an ignore rule of the backend matches it. */
    @JvmStatic
    fun reportException(throwable: Throwable) {
        val ctx = Instabug.getApplicationContext() ?: return
        if (!CrashReportingUtility.isCrashReportingEnabled()) return
        val thread = Thread.currentThread()
        PoolProvider.postIOTask {
            val parser = ReportCreationHelper.parseCrashDetails(thread, throwable) ?: return@postIOTask
            val error = parser.crashDetails.getJSONObject("error")
            val fingerprint = JSONObject().put("original", error.getString("name")).put("length", error.getString("name").length)
            if (CrashesServiceLocator.ignoreNonFatalValidator.validateIgnoreNonFatalResponse(parser.crashDetails, fingerprint)) {
                return@postIOTask logDebug("Non-fatal ${error.getString("name")} ignored by the filtering rules")
            }
            val crash = com.instabug.crash.models.Crash.Factory().create(State.getState(ctx).apply { updateSessionIdFromLatestSession() }, ctx, true, false)!!
            ReportCreationHelper.updateCrash(crash, parser).setHandled(true)
            InstabugUncaughtExceptionHandler.cacheCrash(ctx, crash)
            CommonsLocator.getSessionLinker().link(crash, 1)
            InstabugCrashesUploaderJob.getInstance().start()
        }
    }
}
