/*
 * Exposes the surveys configuration handler and provider as JVM-static properties of a singleton,
 * each bound directly to its implementation object.
 */
package com.instabug.survey.di

import com.instabug.survey.configuration.SurveysConfigurationHandler
import com.instabug.survey.configuration.SurveysConfigurationHandlerImpl
import com.instabug.survey.configuration.SurveysConfigurationsProvider
import com.instabug.survey.configuration.SurveysConfigurationsProviderImpl

object ServiceLocator {

    /**
     * JvmStatic lets Java callers read this as a static getter on ServiceLocator, without going
     * through an INSTANCE field.
     */
    @JvmStatic
    val configurationHandler: SurveysConfigurationHandler = SurveysConfigurationHandlerImpl

    @JvmStatic
    val configurationsProvider: SurveysConfigurationsProvider = SurveysConfigurationsProviderImpl
}
