package com.instabug.survey.configuration

/** Reads the surveys' section of the features config the core fetched. */
interface SurveysConfigurationHandler {
    fun handleConfiguration(configuration: String?)
}

/** The section `"surveys": {"enabled": bool}` of the features config; enabled unless it says false. */
object SurveysConfigurationHandlerImpl : SurveysConfigurationHandler {
    override fun handleConfiguration(configuration: String?) {
        val section = configuration?.let { runCatching { org.json.JSONObject(it).optJSONObject("surveys") }.getOrNull() }
        SurveysConfigurationsProviderImpl.isSurveysAvailable = section?.optBoolean("enabled", true) ?: true
    }
}
