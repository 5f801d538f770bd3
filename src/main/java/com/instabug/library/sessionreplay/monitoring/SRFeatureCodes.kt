/*
 * Turns the session replay configuration and an SDK-disabled flag into a set of string codes, one
 * for each restricted feature. Every configuration value is read once, when the object is
 * constructed. featureCodes therefore reports the state at that moment and ignores later
 * configuration changes. Build a new instance to get current codes.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.sessionreplay.configurations.SRConfigurationsProvider

internal class SRFeatureCodes(configurations: SRConfigurationsProvider, private val sdkDisabled: Boolean) {
    /**
     * These fields are a snapshot taken during construction and are never refreshed.
     */
    private val screenRecordingDisabled: Boolean = configurations.isScreenRecordingDisabled()
    private val networkLogsDisabled: Boolean = configurations.isNetworkLogsDisabled()
    private val userStepsDisabled: Boolean = configurations.isUserStepsDisabled()
    private val screenshotsDisabled: Boolean = configurations.isScreenshotsDisabled()
    private val screenshotsMetadataDisabled: Boolean = configurations.isScreenshotsMetadataDisabled()
    private val sessionStorageLimited: Boolean = configurations.isSessionStorageLimited()
    private val screenshotsStorageLimited: Boolean = configurations.isScreenshotsStorageLimited()
    private val reproScreenshotsAvailable: Boolean = configurations.isReproScreenshotsAvailable()
    private val aggregateStorageLimited: Boolean = configurations.isAggregateStorageLimited()

    // A code is reported for each part that is disabled or limited, and when repro screenshots aren't available
    fun featureCodes() = buildSet {
        // Each code is added independently, so any combination can appear. With nothing restricted
        // and repro screenshots available, the set is empty.
        if (sdkDisabled) {
            add("501")
        }
        if (screenRecordingDisabled) {
            add("511")
        }
        if (networkLogsDisabled) {
            add("512")
        }
        if (userStepsDisabled) {
            add("521")
        }
        if (screenshotsDisabled) {
            add("522")
        }
        if (screenshotsMetadataDisabled) {
            add("531")
        }
        if (sessionStorageLimited) {
            add("532")
        }
        if (screenshotsStorageLimited) {
            add("541")
        }
        // This check is inverted: code 542 is added when repro screenshots are not available,
        // while the other codes are added when their restriction is on.
        if (!reproScreenshotsAvailable) {
            add("542")
        }
        if (aggregateStorageLimited) {
            add("543")
        }
    }

}
