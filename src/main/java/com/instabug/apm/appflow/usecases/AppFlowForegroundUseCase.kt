/*
 * Handles a foreground event paired with an optional earlier background event, and does nothing
 * unless the configuration is enabled. If a background event is present, it first asks the handler
 * to end active flows between the two events' timestamps with reason 1, and falls back to end
 * reason 0 when that reports false. After that step, whether or not a background event was given,
 * it clears the active flows' background flag.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurationProvider
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.library.core.eventbus.AppStateEvent.BackgroundAppStateEvent
import com.instabug.library.core.eventbus.AppStateEvent.ForegroundAppStateEvent

internal class AppFlowForegroundUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurationProvider,
) : UseCase<Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>, Unit> {
    override fun invoke(param: Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>) {
        configurationProvider
            .takeIf { it.enabled }
            ?.let { param }
            ?.also(::sanitizeParamsAndUpdateActiveFlowsEndState)
            ?.also { updateActiveFlowsBackgroundState() }
    }

    private fun sanitizeParamsAndUpdateActiveFlowsEndState(params: Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>) {
        params
            .takeIfBackgroundEventIsNotNull()
            ?.let { updateActiveFlowsEndState(it.first, it.second) }
    }

    private fun Pair<ForegroundAppStateEvent, BackgroundAppStateEvent?>.takeIfBackgroundEventIsNotNull(): Pair<ForegroundAppStateEvent, BackgroundAppStateEvent>? {
        // checkNotNull cannot throw here because takeIf has already dropped a null second; it only
        // narrows the type to non-null.
        return takeIf { it.second != null }?.let { param ->
            param.first to checkNotNull(param.second)
        }
    }

    private fun updateActiveFlowsBackgroundState() =
        handler.setActiveFlowsBackgroundFlag(false)

    private fun updateActiveFlowsEndState(currentEvent: ForegroundAppStateEvent, previousEvent: BackgroundAppStateEvent) {
        // The background event's time starts the window and the foreground event's time ends it,
        // so background at 1000 ms and foreground at 5000 ms give a window from 1000 to 5000.
        val foregroundDurationCapture = previousEvent.timeStampMillis
        val endDurationCapture = currentEvent.timeStampMillis
        val didEndAtLeastOneFlow = handler.endActiveFlowsWithReason(
            foregroundDurationCapture,
            endDurationCapture,
            1,
        )
        // Comparing with false means a null handler result skips the fallback; only an explicit
        // false sets end reason 0.
        if (didEndAtLeastOneFlow == false) {
            handler.setActiveFlowsEndReason(0)
        }
    }
}
