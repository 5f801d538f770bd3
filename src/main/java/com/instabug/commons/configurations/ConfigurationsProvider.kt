package com.instabug.commons.configurations

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/** The crash parts' common configurations: repro capturing for fatal crashes and user identification. */
interface ConfigurationsProvider : ReproConfigurationsProvider {
    var userIdentificationEnabled: Boolean
}
