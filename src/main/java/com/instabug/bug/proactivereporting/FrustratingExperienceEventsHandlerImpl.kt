/*
 * Moves each frustrating-experience event onto an IO task and handles it by kind. A detected event
 * may open the proactive reporting dialog after a configured delay. A synced event attaches its
 * external id to the live bug or to the stored report. A saved event applies an external id that
 * arrived before its report was stored. The pending-id map links the synced and saved paths: when
 * the database update for a synced event returns false, its id is parked there until the matching
 * saved event arrives. Both successful storage paths start the proactive reports uploader.
 */
package com.instabug.bug.proactivereporting

import com.instabug.bug.LiveBugManager
import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.network.ProactiveReportsBugsUploaderJob
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigProvider
import com.instabug.bug.proactivereporting.ui.ProactiveReportingDialogActivity
import com.instabug.library.PresentationManager
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.TimeUnit

internal class FrustratingExperienceEventsHandlerImpl(
    private val configsProvider: ProactiveReportingConfigProvider
) : FrustratingExperienceEventsHandler {

    /**
     * Maps internal id to external id for synced events whose stored report could not yet be
     * updated; only the saved-event path removes entries.
     */
    private val pendingFrustratingExperienceReportsIds = mutableMapOf<Long, String>()

    override fun handle(event: FrustratingExperienceEvent) {
        // Every branch runs on a posted IO task, so handle returns without doing the work on the
        // caller's thread.
        PoolProvider.postIOTask {
            when (event) {
                is FrustratingExperienceEvent.Detected -> {
                    handleFrustratingExperienceDetected(event)
                }

                is FrustratingExperienceEvent.Synced -> {
                    handleFrustratingExperienceSynced(event)
                }

                is FrustratingExperienceEvent.BugReportSaved -> {
                    handleFrustratingExperienceSaved(event)
                }
            }
        }
    }

    private fun handleFrustratingExperienceDetected(
        event: FrustratingExperienceEvent.Detected
    ) {
        // The gate is checked once at detection time, not again when the delayed task runs.
        if (shouldShow()) {
            // The delay is detectionGap seconds in milliseconds. With the default of 2, the dialog
            // is requested 2000 ms after detection.
            PoolProvider.postDelayedTask(
                {
                    PresentationManager.getInstance().show {
                        // If no activity is current when the delay elapses, nothing is shown and
                        // the event is dropped.
                        InstabugInternalTrackingDelegate.getInstance().currentActivity?.let { activity ->
                            activity.startActivity(
                                ProactiveReportingDialogActivity.getIntent(
                                    activity,
                                    event.type,
                                    event.internalId
                                )
                            )
                        }
                    }
                },
                TimeUnit.SECONDS.toMillis(configsProvider.detectionGap)
            )
        }
    }

    private fun handleFrustratingExperienceSynced(
        event: FrustratingExperienceEvent.Synced
    ) {
        // A synced event with a null external id is ignored entirely.
        event.externalId?.let { externalId ->
            if (LiveBugManager.getInstance().bug != null && LiveBugManager.getInstance()
                    .bug?.frustratingExperienceInternalId == event.internalId
            ) {
                LiveBugManager.getInstance().bug?.frustratingExperienceExternalId =
                    externalId
            } else {
                // A false result from the update is treated as the report not being stored yet, so
                // the id is kept for the later saved event.
                if (!ServiceLocator.getBugReportsDbHelper()
                        .updateFrustratingExperienceExternalId(
                            event.internalId,
                            externalId
                        )
                ) {
                    pendingFrustratingExperienceReportsIds[event.internalId] = externalId
                } else {
                    ProactiveReportsBugsUploaderJob.getInstance().start()
                }
            }
        }
    }

    private fun handleFrustratingExperienceSaved(
        event: FrustratingExperienceEvent.BugReportSaved
    ) {
        // Only reports whose synced id was parked earlier need work here; other saved events do
        // nothing.
        if (pendingFrustratingExperienceReportsIds.containsKey(event.internalId)) {
            val externalId = pendingFrustratingExperienceReportsIds[event.internalId]
            externalId?.let {
                ServiceLocator.getBugReportsDbHelper().updateFrustratingExperienceExternalId(
                    event.internalId,
                    externalId
                )
                // The entry is removed and the uploader started whatever the update call returned.
                pendingFrustratingExperienceReportsIds.remove(event.internalId)
                ProactiveReportsBugsUploaderJob.getInstance().start()
            }
        }
    }

    /**
     * Requires both availability flags. It then passes lastModalTime and the modals gap converted
     * from seconds to milliseconds (the default 86400 becomes 86,400,000) to
     * TimeUtils.hasXHoursPassed. lastModalTime is not updated by this class.
     */
    private fun shouldShow(): Boolean {
        return configsProvider.isEnabled() && TimeUtils.hasXHoursPassed(
            configsProvider.lastModalTime,
            TimeUnit.SECONDS.toMillis(configsProvider.modalsGap)
        )
    }
}
