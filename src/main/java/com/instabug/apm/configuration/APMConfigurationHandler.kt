package com.instabug.apm.configuration

/** Takes the fetched feature config and keeps its APM part. */
interface APMConfigurationHandler {
    /** @return whether APM is available by the config */
    fun handleConfiguration(featuresResponse: String?): Boolean
}
