package com.instabug.commons.configurations

/** A configurations handler that also takes the repro modes set at runtime. */
interface CompositeConfigurationsHandler : ConfigurationsHandler
