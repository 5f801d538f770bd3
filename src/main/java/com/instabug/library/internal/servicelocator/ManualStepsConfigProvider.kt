/*
 * Returns a new ManualStepsConfigurationProvider on every call; this object keeps no shared
 * instance.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.visualusersteps.manual.configuration.ManualStepsConfigurationProvider

internal object ManualStepsConfigProvider : () -> ManualStepsConfigurationProvider {

    override fun invoke(): ManualStepsConfigurationProvider = ManualStepsConfigurationProvider()
}
