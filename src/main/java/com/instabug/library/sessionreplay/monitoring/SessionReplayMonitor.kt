/*
 * Counts session replay health data (errors, drops and log counts by type) for one session in an
 * SRAnalytics state, and after each update hands state.copy() to the DataStore. startSession
 * creates the state and shutdown clears it; every mutation goes through mutate, so callbacks made
 * outside that window change nothing and store nothing. Drop and log callbacks first check the
 * flag mask with isEnabled, and mutateIfEnabled then chooses which drop counter, if any, to
 * change.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.sessionreplay.model.SessionReplayLog
import com.instabug.library.util.extenstions.logMessage
import com.instabug.library.visualusersteps.ReproConfigurationsProvider

internal class SessionReplayMonitor(
    private val dataStore: DataStore,
    private val configurationsProvider: ReproConfigurationsProvider
) : LoggingMonitor {

    /**
     * Null before startSession and after shutdown; while null every mutate is a no-op and nothing
     * is stored.
     */
    private var state: SRAnalytics? = null

    override fun startSession(sessionId: String) {
        "[Monitoring] Initializing logging controller".logMessage("IBG-SR")
        state = SRAnalytics(sessionId)
    }

    override fun onConfigurations(configurations: SRFeatureCodes) {
        mutate {
            errors.addAll(configurations.featureCodes())
        }
        state?.copy()?.let(dataStore::store)
    }

    override fun onError(throwable: Throwable?) {
        throwable ?: return
        // Only errors with an SRException somewhere in the chain are counted, under that
        // exception's code; other throwables add nothing but still trigger a store.
        findMonitoredCause(throwable)?.run {
            mutate {
                errors.add(code)
            }
        }
        state?.copy()?.let(dataStore::store)
    }

    override fun onDrop(flagMask: Int) {

        // Example: a mask of 130 gives 130 and 160 = 128, so it passes; a mask of 1 gives 0 and
        // returns without counting or storing.
        if (!flagMask.isEnabled()) return

        mutate {
            // Every enabled drop counts here, including ones also counted under a specific reason
            // below.
            screenshotsCount++
        }

        flagMask.mutateIfEnabled {
            screenshotsStorageViolationDrops++
        }

        state?.copy()?.let(dataStore::store)
    }

    override fun onNewEvent(event: AnalyticsEvent) {
        if (event is AnalyticsEvent.ErrorCodeEvent) {
            state
                ?.takeIf { configurationsProvider.isReproScreenshotsAvailable }
                ?.run {
                    // The store below runs only when this chain yields a non-null result.
                    errors?.add(event.errorCode)
                }?.run {
                    state
                        ?.copy()
                        ?.let(dataStore::store)
                }
        }
    }
    override fun onSessionLog(log: SessionReplayLog, flagMask: Int) {

        if (!flagMask.isEnabled()) return

        // The log is counted by type before the drop reason is applied, so an enabled mask both
        // counts the log and may count a drop.
        addLog(log)
        flagMask.mutateIfEnabled {
            // Reached only when the mask is exactly 130.
            sessionStorageViolationDrops += 1
        }
        state?.copy()?.let(dataStore::store)
    }

    override fun shutdown() {
        "[Monitoring] Shutting down logging controller".logMessage("IBG-SR")
        state = null
    }

    // Deepest SRException in the cause chain, or the throwable itself when it is one and no cause is.
    private fun findMonitoredCause(throwable: Throwable): SRException? {
        var monitored = throwable
        var cause = throwable.cause
        while (cause != null) {
            if (cause is SRException) monitored = cause
            cause = cause.cause
        }
        return monitored as? SRException
    }

    private fun addLog(log: SessionReplayLog) {
        mutate {
            // Log types not listed here leave every counter unchanged.
            when (log.logType) {
                "USER_STEP" -> userStepsCount++
                "IBG_LOG" -> ibgLogsCount++
                "SCREENSHOT" -> screenshotsMetadataCount++
                "NETWORK_LOG" -> networkLogsCount++
            }
        }
    }

    private fun Int.isEnabled(): Boolean = (this and 160) > 0

    // Flags with bit 0x80 set carry a drop reason in their low bits.
    private inline fun Int.mutateIfEnabled(crossinline mutation: SRAnalytics.() -> Unit) {
        // Example: 129 sets aggregateStorageViolation, 130 runs the caller's mutation and 131 adds
        // a sampling drop; any other value with bit 0x80 set changes nothing.
        if (!(this.and(0x80) > 0)) return
        mutate {
            when (this@mutateIfEnabled) {
                129 -> aggregateStorageViolation = true
                130 -> mutation()
                131 -> samplingDrops += 1
            }
        }
    }

    /**
     * Skips the mutation when no session is active.
     */
    private inline fun mutate(crossinline mutation: SRAnalytics.() -> Unit) {
        state?.let {
            mutation.invoke(it)
        }
    }
}
