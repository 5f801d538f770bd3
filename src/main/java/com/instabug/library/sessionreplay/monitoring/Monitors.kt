package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.core.eventbus.eventpublisher.IBGEventSubscriber
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.sessionreplay.model.SessionReplayLog

/** Counts a session's replay logs, drops and errors into its analytics. */
internal interface LoggingMonitor {
    fun startSession(sessionId: String)
    fun onConfigurations(configurations: SRFeatureCodes)
    fun onError(throwable: Throwable?)
    fun onDrop(flagMask: Int)
    fun onNewEvent(event: AnalyticsEvent)
    fun onSessionLog(log: SessionReplayLog, flagMask: Int)
    fun shutdown()
}

/** Session replay's monitoring, as session replay and the core drive it. */
internal interface SessionMonitorContract : IBGEventSubscriber<AnalyticsEvent> {
    fun setAvailability(availability: Boolean)
    fun onSessionStarted(sessionId: String)
    fun onSessionEnded()
    fun onSessionLog(count: Int)
    fun onSessionLog(entry: SessionReplayLog, collectedSize: Int)
    fun onDisabled()
    fun onConfigurations(configurations: SRFeatureCodes)
    fun cleanse()
}

/** A screenshot that couldn't be encoded. */
internal class MonitoringException(cause: Throwable?) :
    SRException("551", "Session replay screenshot couldn't be encoded", cause)
