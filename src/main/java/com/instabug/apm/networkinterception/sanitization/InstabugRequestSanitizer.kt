/*
 * Removes the configured query parameters from log URLs whose host matches one of the given
 * domains, changing the log in place. Hosts and parameter names are both compared ignoring case.
 */
package com.instabug.apm.networkinterception.sanitization

import android.net.Uri
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics

internal class InstabugRequestSanitizer (private val instabugDomains: Set<String>, private val sanitizationQueries: Set<String>) : Sanitizer<APMNetworkLog> {
    override fun sanitize(item: APMNetworkLog): APMNetworkLog {
        try {
            // A null URL skips sanitizing. A parse error is reported as a non-fatal, and the log
            // is returned with its URL unchanged.
            val uri = item.url?.let { Uri.parse(it) }
            if (uri != null && hasInstabugDomain(uri)) {
                item.url = sanitize(uri).toString()
            }
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatal(e, "failed to parse string to uri: ${item.url}")
        }
        return item
    }
    /**
     * A null host never matches a non-null domain.
     */
    private fun hasInstabugDomain(uri: Uri) = instabugDomains.any {
        uri.host.equals(it, ignoreCase = true)
    }
    private fun sanitize(uri: Uri): Uri {
        val lowerCaseQueries = sanitizationQueries.map { it.lowercase() }
        return uri.buildUpon().clearQuery().apply {
            uri.queryParameterNames
                .filterNot { param -> lowerCaseQueries.contains(param.lowercase())}
                .forEach { param -> appendQueryParameter(param, uri.getQueryParameter(param)) }
        }.build()
    }
}
