/*
 * Normalizes a composable's trace name by trimming whitespace. A blank result is rejected with an
 * error log and null. An over-long name is cut to the limit and a warning is logged.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.logger.internal.Logger
import com.instabug.library.map.Mapper

internal class ComposableNameLengthSanitizer(
    private val maxAllowedLength: Int,
    private val logger: Logger
) : Mapper<String, String?> {

    override fun map(from: String): String? {
        val trimmedName = from.trim()

        return when {
            trimmedName.isEmpty() -> {
                logger.logSDKError("Composable screen trace wasn't created. Composable screen trace name can't be empty or null.")
                null
            }
            trimmedName.length > maxAllowedLength -> {
                // The warning quotes the original, untrimmed input along with the limit.
                logger.logSDKWarning(
                    "Composable screen trace name \"\$s\" was truncated as it was too long. Please limit composable names to \$L characters."
                        .replace("\$s", from)
                        .replace("\$L", maxAllowedLength.toString())
                )

                // Cuts the trimmed name, e.g. with a limit of 5, "  abcdefgh " becomes "abcde".
                trimmedName.substring(0, maxAllowedLength)
            }
            else -> trimmedName
        }
    }

}
