/*
 * Creates a user-defined sanitizer only when three conditions hold: the repository holds a
 * listener, network tracking is enabled, and a mapper was supplied. Otherwise create returns null.
 * The listener is read from the repository on each call, so a sanitizer built earlier keeps the
 * listener it captured.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.configuration.APMConfigurationProvider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class UserDefinedSanitizerFactory(
    private val apmNetworkLogNetworkSnapshotMapper: Mapper<APMNetworkLog, NetworkLogSnapshot>?,
    private val apmConfigurationProvider: APMConfigurationProvider,
    private val networkInterceptionRepo: NetworkInterceptionRepository,
    private val logger: Logger
) : Factory<Sanitizer<APMNetworkLog>?> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        return networkInterceptionRepo.networkLogListener?.takeIf {
            apmConfigurationProvider.isNetworkEnabled
        }?.let { listener ->
            apmNetworkLogNetworkSnapshotMapper?.let { mapper ->
                return UserDefinedSanitizer(listener, mapper, logger)
            }
        }
    }
}
