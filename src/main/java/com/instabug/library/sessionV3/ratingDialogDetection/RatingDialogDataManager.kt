/*
 * Adds a "csr" mode field to rating dialog JSON when a custom store rating call was recorded and
 * the feature is on. onCustomRatingInvoked records the call time on the executor, but only if the
 * feature is on, the app is in the foreground and a session exists. reset clears that time on the
 * same executor. applyCustomRateMode chooses mode 2 if the dialog ended more than the configured
 * threshold after the call, and 1 otherwise. It writes the mode into the given JSON, or into a new
 * object when none is given. On a failure it reports and logs the error and returns the input
 * unchanged.
 */
package com.instabug.library.sessionV3.ratingDialogDetection

import com.instabug.library.core.InstabugCore
import com.instabug.library.sessionV3.configurations.RateDetectionConfigurations
import com.instabug.library.sessionV3.configurations.SessionConfigurations
import com.instabug.library.sessionV3.manager.SessionManager
import com.instabug.library.sessionV3.providers.AppDataProvider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import com.instabug.library.util.extenstions.logVerbose
import org.jetbrains.annotations.Contract
import org.json.JSONObject
import java.util.concurrent.Executor

internal class RatingDialogDataManager(
    private val appDataProvider: AppDataProvider,
    private val rateDetectionConfigurations: RateDetectionConfigurations,
    private val sessionConfigurations: SessionConfigurations,
    private val executor: Executor
) : CustomStoreRateHandler {

    /**
     * Null means no qualifying custom rating call since the last reset.
     */
    private var customRatingInvokedAt: Long? = null

    override fun applyCustomRateMode(
        endTimeStampMicros: Long,
        dialogData: String?
    ): String? {
        // The input comes back as is when no call was recorded or the feature has since been
        // turned off.
        customRatingInvokedAt?.takeIf { isCustomRatingEnabled() }?.let {
            val csrMode = resolveCsrMode(endTimeStampMicros)
            val dataWithCustomStoreRate = appendCsrToJson(dialogData, csrMode)
            if (dataWithCustomStoreRate != null) {
                return dataWithCustomStoreRate
            }
        }
        return dialogData
    }

    override fun reset() {
        executor.execute {
            customRatingInvokedAt = null
        }
    }

    override fun onCustomRatingInvoked(timeStampMicros: Long) {
        executor.execute {
            // Each qualifying call overwrites the stored time, so the threshold is measured from
            // the latest call.
            if (isCustomRatingEnabled() && appDataProvider.isAppInForeground() && SessionManager.currentSession != null) {
                customRatingInvokedAt = timeStampMicros

                "Custom Ratting Dialog API is invoked at $timeStampMicros".logVerbose()
            }
        }
    }

    // Mode 2 once the threshold has passed since the custom rating call, otherwise 1
    private fun resolveCsrMode(endTimeStampMicros: Long): Int {
        return if (hasThresholdElapsed(endTimeStampMicros)) {
            2
        } else {
            1
        }
    }

    private fun isCustomRatingEnabled(): Boolean {
        // All three flags must be on: V3 sessions, rate detection and custom store rate.
        return sessionConfigurations.isV3SessionEnabled() && rateDetectionConfigurations.isEnabled() && rateDetectionConfigurations.isCustomStoreRateEnabled()
    }

    private fun hasThresholdElapsed(endTimeStampMicros: Long): Boolean {
        // Example: a call at 10,000,000, a dialog end at 13,000,000 and a threshold of 2,000,000
        // give 3,000,000 > 2,000,000, so mode 2. A gap exactly equal to the threshold gives mode
        // 1.
        val timeSinceCustomRatingMicros = endTimeStampMicros - (customRatingInvokedAt ?: 0L)
        return timeSinceCustomRatingMicros > rateDetectionConfigurations.getCustomStoreRateThreshold()
    }

    private fun appendCsrToJson(rateDialogData: String?, customStoreRateMode: Int): String? {
        return runCatching {
            // A null input gives a fresh object holding only csr. Input that is not valid JSON
            // throws here and goes to onFailure.
            val ratingDataObject = rateDialogData?.let { JSONObject(it) }.ensureJsonObject()
            ratingDataObject.put("csr", customStoreRateMode)
            ratingDataObject.toString()
        }.onFailure {
            constructErrorMessage(
                "Something Went Wrong While adding Custom Store Rate Mode in Rating Dialog Data",
                it
            ).also { errorMessage ->
                InstabugCore.reportError(it, errorMessage)
                InstabugSDKLogger.e(
                    "IBG-Core",
                    errorMessage,
                    it
                )
            }
        }.getOrNull() ?: rateDialogData
    }

    /**
     * Perform null coalescing, create an empty [JSONObject] if the data
     * is absent.
     *
     * @return a non-nullable object, receiver is returned on non-null values
     */
    @Contract(pure = true)
    private fun JSONObject?.ensureJsonObject(): JSONObject = this ?: JSONObject()
}
