package com.instabug.commons.configurations

import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

interface ConfigurationsHandler : ReproRuntimeConfigurationsHandler {
    /**
     * Handles a JSON string containing API configurations
     * @param configuration JSON string containing API configurations
     */
    fun handleConfiguration(configuration: String?)

    /***
     * migrate any current old configuration structuring to the new structure from new API responses.
     */
    fun migrateCurrentConfiguration()
}
