/*
 * Drives the Android 11+ background-ANR / ANRs-V2 plugin through its lifecycle callbacks and SDK
 * core events. Nearly all work is posted to one ordered IO queue, so steps run one at a time in
 * posting order. isLastEnabled holds the last seen enabled state: it gates wake-time work and
 * syncing, and it lets feature updates act only when that state changes. Enabling weak-links the
 * running session, starts the snapshot captor, writes a baseline file and runs migration.
 * Migration then validates weak links, reports data readiness, hands timestamps to the early ANR
 * migrator and starts sync.
 */
package com.instabug.bganr

import android.content.Context

import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.PluginDelegate
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.logWarning
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.Incident
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider

import java.io.File

internal class BackgroundAnrPluginDelegate : PluginDelegate {

    /**
     * Starts as true, so watchers added in init stay until start() reads the real configuration;
     * onFeatureStateChange compares against this value to act only on transitions.
     */
    private var isLastEnabled: Boolean = true

    /**
     * Watchers are registered here before any configuration is known; start() removes them again
     * if neither feature turns out to be enabled.
     */
    override fun init(context: Context) {
        when {
            isAtLeastRunningR() -> addMutualDirsWatcher()
            else -> logWarning(
                "Instabug Background ANR is disabled because It's supported starting from Android 11."
            )
        }
    }

    override fun start(context: Context) {
        if (!isAtLeastRunningR()) return
        // Posted to the ordered queue, so it runs after earlier posted operations and never
        // alongside a later event handler.
        operateOnExec {
            isLastEnabled = isAnrV2OrBgAnrEnabled()
            logVerbose("ANRs-V2 -> Initial state = $isLastEnabled")

            if (!isLastEnabled) removeMutualDirsWatcher()

            SettingsManager.getInstance()
                    ?.reproConfigurations
                    ?.let { handleReproStateConfigurations(it.modesMap) }

            if (!BackgroundAnrLocator.configurationsProvider.isAvailable) {
                logWarning(
                    "Background ANR wasn't enabled as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
                )
            }

            // Start only migrates when ANRs-V2 is enabled; wake migrates whenever either feature
            // was last seen enabled.
            if (BackgroundAnrLocator.configurationsProvider.isAnrV2Enabled) {
                BackgroundAnrLocator.appCtx?.let {
                    migrateAndSync(it)
                }
            }
        }
    }

    override fun wake() {
        if (!isAtLeastRunningR()) return
        logVerbose("ANRs-V2 -> Plugin is waking..")

        operateOnExec {
            if (isLastEnabled) {
                createSessionWeakLink()
                startSnapshotCaptorIfPossible()
                createCurrentSessionBaseLine()
                BackgroundAnrLocator.appCtx?.let { migrateAndSync(it) }
            }
        }
    }

    /**
     * Nothing happens on sleep; watchers and the captor stay as they are.
     */
    override fun sleep() = Unit

    override fun stop() {
        if (!isAtLeastRunningR()) return
        // Watchers are not removed on stop; only the captor stops and cleansing of the shared
        // directories is consented.
        operateOnExec {
            stopSnapshotCaptor()
            consentOnMutualDirsCleansing()
        }
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        if (!isAtLeastRunningR()) return

        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                logVerbose("ANRs-V2 -> received features fetched")
                operateOnExec {
                    // The new response is applied before re-evaluation so that
                    // onFeatureStateChange reads the updated flags.
                    BackgroundAnrLocator.configurationsHandler.handleConfiguration(sdkCoreEvent.response)
                    onFeatureStateChange()
                }
            }
            is IBGSdkCoreEvent.Features -> {
                logVerbose("ANRs-V2 -> received features")
                operateOnExec {
                    onFeatureStateChange()
                }
            }
            is IBGSdkCoreEvent.ReproState -> {
                // Unlike the other events, this runs on the calling thread rather than the ordered
                // queue.
                handleReproStateConfigurations(sdkCoreEvent.modesMap)
            }
            is IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("ANRs-V2 -> received network activated")
                operateOnExec {
                    startSyncingIfPossible()
                }
            }
            else -> Unit
        }
    }

    private fun createCurrentSessionBaseLine() {
        val currentSessionDir = BackgroundAnrLocator.crashesCacheDir.currentSessionDirectory
        logVerbose("ANRs-V2 -> Current session id: ${currentSessionDir?.name}")

        if (currentSessionDir != null) {
            markCurrentSessionWithBaseline(currentSessionDir)
        }
    }

    private fun markCurrentSessionWithBaseline(currentSessionDir: File) {
        val result = runCatching {
            logVerbose("ANRs-V2 -> Creating baseline file for session ${currentSessionDir.name}")
            BackgroundAnrCacheDir.createTraceBaselineFile(currentSessionDir)
        }

        // A failure is reported and swallowed, so a missing baseline never aborts the rest of wake
        // or enable.
        result.runOrReportError("ANRs-V2 -> Couldn't create baseline file for current session.")
    }

    private fun startSnapshotCaptorIfPossible() {
        // Started under key 3, the same key stopSnapshotCaptor passes to stop it.
        BackgroundAnrLocator.captorsRegistry.start(3, StateSnapshotCaptor.Factory())
    }

    private fun stopSnapshotCaptor() {
        BackgroundAnrLocator.captorsRegistry.stop(3, 1)
    }

    internal fun onFeatureStateChange() {
        // Example: isLastEnabled is true and both flags are now off, so false != true and the
        // disable branch runs; if nothing changed, the call returns here.
        if (isAnrV2OrBgAnrEnabled() == isLastEnabled) return

        if (isAnrV2OrBgAnrEnabled()) {
            isLastEnabled = true
            logVerbose("ANRs-V2 -> enabled")
            createSessionWeakLink()
            startSnapshotCaptorIfPossible()
            createCurrentSessionBaseLine()
            BackgroundAnrLocator.appCtx?.let { migrateAndSync(it) }
            addMutualDirsWatcher()
        } else {
            isLastEnabled = false
            logVerbose("ANRs-V2 -> disabled")
            validateCurrentSessionWeakLink()
            stopSnapshotCaptor()
            // delete file references
            BackgroundAnrLocator.backgroundAnrCacheDir.deleteFileDir()
            removeMutualDirsWatcher()
            // The warning only appears when the feature is unavailable for the account, not when
            // it was merely switched off.
            if (!BackgroundAnrLocator.configurationsProvider.isAvailable) {
                logWarning(
                    "Background ANR wasn't enabled as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
                )
            }
        }
    }

    /**
     * Returns the migration result after all follow-up steps; apply runs them on that result in
     * order: cleansing consent, link validation, readiness, early-ANR migration, then sync.
     */
    private fun migrateAndSync(ctx: Context): MigrationResult {
        return BackgroundAnrLocator.migrator(ctx).apply {
            logVerbose("ANRs-V2 -> migration result $this")

            consentOnMutualDirsCleansing()
            validateWeakLinks(this)
            notifyDataReadiness(this)
            AnrServiceLocator.getEarlyAnrMigrator()(ctx, migratedTimeStamps)
            startSyncingIfPossible()
        }
    }

    private fun createSessionWeakLink() {
        // The two checks are independent, so one session can be weak-linked for both BG_ANR and
        // ANR, or for neither.
        val currentSession = InstabugCore.getRunningSession()
        // weak link the session with BG ANR when it's enabled
        currentSession
                .takeIf { BackgroundAnrLocator.configurationsProvider.isEnabled }
                ?.let { BackgroundAnrLocator.sessionLinker.weakLink(it.id, Incident.Type.BG_ANR) }

        // weak link the session with ANR when ANRs-V2 is enabled
        currentSession
                .takeIf { BackgroundAnrLocator.configurationsProvider.isAnrV2Enabled }
                ?.let { BackgroundAnrLocator.sessionLinker.weakLink(it.id, Incident.Type.ANR) }
    }

    private fun validateCurrentSessionWeakLink() {
        val runningSession = InstabugCore.getRunningSession()
        // Both types are validated with no incident uuid, closing the running session's weak links
        // when the features are turned off.
        runningSession
                ?.let { session ->
                    BackgroundAnrLocator.sessionLinker.validateWeakLink(session.id, null, Incident.Type.BG_ANR)
                }

        runningSession
                ?.let { session ->
                    BackgroundAnrLocator.sessionLinker.validateWeakLink(session.id, null, Incident.Type.ANR)
                }
    }

    private fun validateWeakLinks(result: MigrationResult) {
        // Each incident that has a session confirms that session's link with its own uuid and
        // type; incidents without a session are skipped.
        result.incidents.forEach {
            it.sessionId?.let { id -> BackgroundAnrLocator.sessionLinker.validateWeakLink(id, it.metadata.uuid, it.type) }
        }

        // Example: incident sessions s1, s1 and null give {s1}; migrated sessions {s1, s2} leave
        // s2, which is validated for both types with no uuid.
        val uniqueSessions = result.incidents
                .mapNotNull { it.sessionId }
                .toSet()

        val remainingSessions = result.migratedSessions.minus(uniqueSessions)
        remainingSessions.forEach { sessionId ->
            BackgroundAnrLocator.sessionLinker.validateWeakLink(sessionId, null, Incident.Type.BG_ANR)
            BackgroundAnrLocator.sessionLinker.validateWeakLink(sessionId, null, Incident.Type.ANR)
        }
    }

    private fun notifyDataReadiness(result: MigrationResult) {
        InstabugCore.notifyV3SessionDataReadiness(
                if (result.incidents.isNotEmpty()) noneFilter else allFilter
        )
    }

    private fun startSyncingIfPossible() {
        // Also called on network activation, so sync never starts while both features are off.
        if (!isLastEnabled) return
        BackgroundAnrLocator.syncJob.start()
    }

    private fun isAnrV2OrBgAnrEnabled(): Boolean {
        return BackgroundAnrLocator.configurationsProvider.isEnabled ||
                BackgroundAnrLocator.configurationsProvider.isAnrV2Enabled
    }

    /**
     * The same key 3 is used here, in removeMutualDirsWatcher and in consentOnMutualDirsCleansing,
     * so each pair of calls targets the same watcher registration.
     */
    private fun addMutualDirsWatcher() {
        BackgroundAnrLocator.crashesCacheDir.addWatcher(3)
        BackgroundAnrLocator.reproScreenshotsCacheDir.addWatcher(3)
        BackgroundAnrLocator.hubDataWatcher.addWatcher(3)
    }

    private fun removeMutualDirsWatcher() {
        BackgroundAnrLocator.crashesCacheDir.removeWatcher(3)
        BackgroundAnrLocator.reproScreenshotsCacheDir.removeWatcher(3)
        BackgroundAnrLocator.hubDataWatcher.removeWatcher(3)
    }

    private fun consentOnMutualDirsCleansing() {
        BackgroundAnrLocator.crashesCacheDir.consentOnCleansing(3)
        BackgroundAnrLocator.reproScreenshotsCacheDir.consentOnCleansing(3)
        BackgroundAnrLocator.hubDataWatcher.consentOnCleansing(3)
    }

    private fun operateOnExec(operation: () -> Unit) {
        // Every operation shares the "bg-anr-op" queue name, which keeps state changes to
        // isLastEnabled in posting order.
        PoolProvider.postOrderedIOTask("bg-anr-op") {
            operation()
        }
    }

    private fun handleReproStateConfigurations(modesMap: Map<Int, Int>) {
        // The mode map is applied to the ANR configuration first, so the repro proxy evaluates the
        // updated provider.
        AnrServiceLocator.anrConfigurationHandler.handle(modesMap)
        CommonsLocator.reproProxy.evaluate(AnrServiceLocator.anrConfigurationProvider)
    }
}
