/*
 * Trims a flow name and cuts it to its first 150 characters when longer, logging that it was
 * truncated. A null name stays null.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logFlowNameTruncated
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.sanitization.Sanitizer

internal class AppFlowNameSanitizer(
        private val logger: Logger
) : Sanitizer<String?> {

    /**
     * Callers must pass a string longer than 150 characters. For example, a trimmed 200-character
     * name becomes its first 150.
     */
    private fun truncate(trimmedName: String): String = trimmedName
            .substring(0, 150)
            .also { logger.logFlowNameTruncated(trimmedName) }

    override fun sanitize(item: String?) = item
            ?.trim()?.let { trimmed ->
                trimmed.takeIf { it.length <= 150 } ?: truncate(trimmed)
            }
}
