/*
 * Result of a validation. Both variants carry startTime and infoTimeStamp. Only Migratable also
 * carries a directory and a background flag.
 */
package com.instabug.bganr

import java.io.File

sealed interface ValidationResult {
    val startTime: Long
    val infoTimeStamp: Long?

    data class Migratable(
        val directory: File,
        override val startTime: Long,
        val isBackground: Boolean,
        override val infoTimeStamp: Long?
    ) : ValidationResult

    data class Invalid(
        override val startTime: Long,
        override val infoTimeStamp: Long?
    ) : ValidationResult
}
