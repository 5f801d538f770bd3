/*
 * Routes SDK core events to bug-reporting work. Network activation starts both uploader jobs, a
 * session start fetches report categories, logout resets the last bug time, and an SDK version
 * change migrates stored bugs. Repro-state and features-fetched events both update the
 * configurations handler, re-evaluate the repro proxy and post a screenshot configuration-change
 * event. Dismissal and the single analytics subscription are handled by separate static entry
 * points.
 */
package com.instabug.bug

import android.content.Context

import com.instabug.bug.di.ServiceLocator
import com.instabug.bug.network.NormalBugsUploaderJob
import com.instabug.bug.network.ProactiveReportsBugsUploaderJob
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.view.actionList.service.FetchReportCategoriesJob
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.screenshot.subscribers.ScreenshotsAnalyticsEventBus
import com.instabug.library.util.InstabugSDKLogger

import kotlin.jvm.JvmStatic

object BugsCoreEventsHandler {
    /**
     * Non-null only between subscribe and unsubscribe, which is what stops a second subscription
     * from being created.
     */
    private var screenshotsAnalyticsDisposables: IBGDisposable? = null

    @JvmStatic
    fun handleCoreEvents(context: Context?, coreEvent: IBGSdkCoreEvent) {
        InstabugSDKLogger.v("IBG-BR", "receive new IBG core event: $coreEvent")
        // Events not matched below fall into the else branch and are ignored.
        when (coreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> handleNetworkActivated()
            IBGSdkCoreEvent.Session.SessionStarted -> handleSessionStarted()
            IBGSdkCoreEvent.User.LoggedOut -> clearUserActivities()
            IBGSdkCoreEvent.SdkVersionChanged -> {
                // Migration needs a context, so a null context skips it for this event without any
                // retry.
                if (context != null) {
                    migrateBugsToEncryptedTable(context)
                }
            }

            is IBGSdkCoreEvent.ReproState -> handleReproState(coreEvent.modesMap)
            is IBGSdkCoreEvent.FeaturesFetched -> handleConfigurations(coreEvent.response)
            else -> Unit
        }
    }

    private fun handleConfigurations(configurations: String?) {
        ServiceLocator.getConfigurationsHandler().handleConfigurations(configurations)
        // Ordered after the handler call so the proxy evaluates the provider once the new
        // configuration has been handled; handleReproState keeps the same order.
        ServiceLocator.getReproProxy().evaluate(ServiceLocator.getConfigurationsProvider())
        ScreenshotsAnalyticsEventBus.post(AnalyticsEvent.ScreenshotEvent.OnConfigurationChanged)
    }

    private fun handleSessionStarted() {
        // Fetch bug categories on session starts
        FetchReportCategoriesJob.getInstance().start()
    }

    private fun handleReproState(modesMap: Map<Int, Int>) {
        ServiceLocator.getConfigurationsHandler().handle(modesMap)
        ServiceLocator.getReproProxy().evaluate(ServiceLocator.getConfigurationsProvider())
        ScreenshotsAnalyticsEventBus.post(AnalyticsEvent.ScreenshotEvent.OnConfigurationChanged)
    }

    private fun clearUserActivities() {
        // Zero clears the recorded last bug time when the user logs out.
        BugSettings.getInstance().lastBugTime = 0L
    }

    private fun handleNetworkActivated() {
        NormalBugsUploaderJob.getInstance().start()
        ProactiveReportsBugsUploaderJob.getInstance().start()
    }

    private fun migrateBugsToEncryptedTable(context: Context) {
        ServiceLocator.getBugReportsDbMigrationHelper().migrateToEncrypted(context)
    }

    @JvmStatic
    fun handleSDKDismissing() {
        InstabugSDKLogger.d("IBG-BR", "SDK dismissed Handle sdk dismissing")
        // The dismiss callback reads the live bug and its dismiss type, so it runs before
        // removeBug.
        runOnSdkDismissedRunnable()
        removeBug()
    }

    private fun removeBug() {
        LiveBugManager.getInstance().removeBug()
    }

    private fun runOnSdkDismissedRunnable() {
        // Fires only when a callback is set, a live bug exists and a dismiss type was recorded;
        // the !! below rely on these checks and on getInstance() returning the same state.
        if (BugSettings.getInstance().onSdkDismissCallback != null && LiveBugManager.getInstance().bug != null && LiveBugManager.getInstance().dismissType != null) {
            BugSettings.getInstance().onSdkDismissCallback!!.call(
                ReportingPluginWrapper.getDismissType(LiveBugManager.getInstance().dismissType),
                ReportingPluginWrapper.getReportType(LiveBugManager.getInstance().bug!!.type)
            )
        }
    }

    @JvmStatic
    fun subscribeToProductAnalyticsCollector() {
        // Repeated calls keep the first subscription rather than adding another.
        if (screenshotsAnalyticsDisposables == null) {
            screenshotsAnalyticsDisposables = ScreenshotsAnalyticsEventBus
                .subscribe(ServiceLocator.getBugsProductAnalyticsCollector())
        }
    }

    @JvmStatic
    fun unsubscribeFromProductAnalyticsCollector() {
        // Calling this with no subscription does nothing, and resetting to null lets a later
        // subscribe create a new one.
        screenshotsAnalyticsDisposables?.dispose()
        screenshotsAnalyticsDisposables = null
    }
}
