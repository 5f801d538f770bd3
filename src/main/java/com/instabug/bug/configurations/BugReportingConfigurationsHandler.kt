/*
 * Extends the repro runtime configurations handler with a Boolean call on a nullable configuration
 * string.
 */
package com.instabug.bug.configurations

import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

interface BugReportingConfigurationsHandler : ReproRuntimeConfigurationsHandler {

    fun handleConfigurations(configs: String?): Boolean
}
