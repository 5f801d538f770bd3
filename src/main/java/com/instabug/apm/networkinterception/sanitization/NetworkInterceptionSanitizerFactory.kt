/*
 * Assembles a new composite sanitizer for the given platform value. The Instabug-domain step is
 * added first and only for Android. The user-defined step is added for every platform. The result
 * of either factory, even null, is passed straight to addSanitizer.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.CompositeSanitizer
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager

internal class NetworkInterceptionSanitizerFactory(
    private val instabugRequestSanitizerFactory: InstabugRequestSanitizerFactory,
    private val userDefinedSanitizerFactory: UserDefinedSanitizerFactory
) : ParameterizedFactory<Sanitizer<APMNetworkLog>, Int> {

    override fun create(platform: Int): Sanitizer<APMNetworkLog> {
        return CompositeSanitizer<APMNetworkLog>().apply {
            // Other platform values skip the domain step entirely.
            if (platform == SettingsManager.PLATFORM_ANDROID) {
                addSanitizer(instabugRequestSanitizerFactory.create())
            }
            addSanitizer(userDefinedSanitizerFactory.create())
        }
    }
}
