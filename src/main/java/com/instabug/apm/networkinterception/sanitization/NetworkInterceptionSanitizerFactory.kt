package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.CompositeSanitizer
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.ParameterizedFactory

internal class NetworkInterceptionSanitizerFactory(
    private val instabugRequestSanitizerFactory: InstabugRequestSanitizerFactory,
    private val userDefinedSanitizerFactory: UserDefinedSanitizerFactory
) : ParameterizedFactory<Sanitizer<APMNetworkLog>, Int> {

    override fun create(type: Int): Sanitizer<APMNetworkLog> {
        return CompositeSanitizer<APMNetworkLog>().apply {
            if (type == 2) {
                addSanitizer(instabugRequestSanitizerFactory.create())
            }
            addSanitizer(userDefinedSanitizerFactory.create())
        }
    }
}
