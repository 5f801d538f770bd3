package com.instabug.apm.configuration

/** The APM configuration as it stands when a session reads it. */
interface APMPerSessionConfigurationProvider {
    val isExecutionTracesEnabled: Boolean
}
