/*
 * Declares ANR settings: combined enabled and v2 checks, setters for local and remote
 * availability, and the stored early-ANR migration timestamp, alongside repro settings.
 */
package com.instabug.anr.configuration

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

interface AnrConfigurationProvider : ReproConfigurationsProvider {

    val isAnrEnabled: Boolean

    fun isAnrV2Enabled(): Boolean

    fun setAnrLocallyEnabled(state: Boolean)

    fun setAnrAvailable(available: Boolean)

    fun setAnrV2Available(available: Boolean)

    fun setLastEarlyAnrMigrationMillis(millis: Long)

    fun getLastEarlyAnrMigrationMillis(): Long
}
