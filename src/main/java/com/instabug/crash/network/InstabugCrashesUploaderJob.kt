/*
 * Uploads each cached crash as a state machine stored in the database. READY_TO_BE_SENT is
 * reported and gets a server token. LOGS_READY_TO_BE_UPLOADED sends the state logs.
 * ATTACHMENTS_READY_TO_BE_UPLOADED sends the attachments and then deletes the crash. Each step's
 * success writes the next state, so a crash stopped at any step resumes there on a later run.
 */
package com.instabug.crash.network

import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logDebug
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash
import com.instabug.crash.settings.CrashSettings
import com.instabug.crash.utils.deleteCrash
import com.instabug.library.Instabug
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.TimeUtils

/**
 * Sends the cached crashes: a crash not sent yet is reported (its token kept), then its logs are
 * sent and the crash is deleted.
 */
class InstabugCrashesUploaderJob private constructor() : InstabugNetworkJob() {
    private val service get() = CrashesService.getInstance()
    private val settings get() = CrashSettings.getInstance()

    override fun start() {
        enqueueJob("CRASH") {
            // One runCatching wraps the whole loop, so an exception from one crash ends syncing
            // for the crashes after it in this run.
            runCatching { CrashReportsDbHelper.retrieveAll().forEach(::sync) }
                .onFailure { com.instabug.commons.logging.logError("Error while syncing crashes", it) }
        }
    }

    private fun sync(crash: Crash) {
        val ctx = Instabug.getApplicationContext() ?: return
        // While rate limited, cached crashes are deleted instead of sent.
        if (settings.isRateLimited) return ctx.deleteCrash(crash)
        if (crash.crashState == Crash.CrashState.READY_TO_BE_SENT) {
            // Marks the start so that a rate-limit failure can count its period from this request;
            // success resets it to 0.
            settings.lastRequestStartedAt = TimeUtils.currentTimeMillis()
            service.reportCrash(crash, callbacks { token ->
                crash.temporaryServerToken = token
                crash.crashState = Crash.CrashState.LOGS_READY_TO_BE_UPLOADED
                settings.lastRequestStartedAt = 0
                settings.lastCrashTime = TimeUtils.currentTimeMillis()
                // Saving the token and state lets a later run continue with the logs instead of
                // reporting again.
                CrashReportsDbHelper.update(crash.id, android.content.ContentValues().apply {
                    put("temporary_server_token", token); put("crash_state", crash.crashState.name)
                })
                CommonsLocator.crashMetadataCallback.onCrashSent(CommonsLocator.crashMetadataMapper.toMetadata(crash))
            }, true)
        }
        // Checked after the report step, so a crash that was just reported goes straight on to its
        // logs in the same call.
        if (crash.crashState == Crash.CrashState.LOGS_READY_TO_BE_UPLOADED && crash.temporaryServerToken != null) {
            service.uploadCrashLogs(crash, callbacks {
                logDebug("Crash ${crash.id} logs uploaded")
                crash.crashState = Crash.CrashState.ATTACHMENTS_READY_TO_BE_UPLOADED
                CrashReportsDbHelper.update(crash.id, android.content.ContentValues().apply { put("crash_state", crash.crashState.name) })
            })
        }
        if (crash.crashState == Crash.CrashState.ATTACHMENTS_READY_TO_BE_UPLOADED && crash.temporaryServerToken != null) {
            service.uploadCrashAttachments(crash, callbacks {
                logDebug("Crash ${crash.id} attachments uploaded")
                ctx.deleteCrash(crash)
            })
        }
    }

    private fun callbacks(onSuccess: (String) -> Unit) = object : Request.Callbacks<String, Throwable> {
        // A null response runs nothing, so the crash keeps its state and is retried on a later
        // run.
        override fun onSucceeded(response: String?) { response?.let(onSuccess) }
        override fun onFailed(error: Throwable) {
            if (error is RateLimitedException) settings.setLimitedUntil(error.period)
            logDebug("Crash upload failed: $error")
        }
    }

    companion object {
        private val sharedInstance by lazy { InstabugCrashesUploaderJob() }

        @JvmStatic
        fun getInstance() = sharedInstance
    }
}
