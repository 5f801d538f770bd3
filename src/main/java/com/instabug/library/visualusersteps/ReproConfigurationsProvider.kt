package com.instabug.library.visualusersteps

/** What a reporting part wants captured for its reports: repro steps and their screenshots. */
interface ReproConfigurationsProvider {
    /** The part's id with the repro capturing proxy. */
    val reproProxyAuthId: Int
    var isReproStepsEnabledSDK: Boolean
    var isReproScreenshotsAvailable: Boolean
    var isReproScreenShotsEnabledSDK: Boolean
    val isReproScreenshotsEnabled: Boolean
    val isReproStepsEnabled: Boolean
}
