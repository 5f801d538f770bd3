package com.instabug.bganr

/**
 * Background ANR flags; only isAvailable can be written.
 */
interface IBackgroundAnrConfigurationsProvider {
    var isAvailable: Boolean
    val isEnabled: Boolean
    val isAnrV2Enabled: Boolean
}
