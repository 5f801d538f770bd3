/*
 * Tests a non-fatal message against the regex of an ignore rule.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.library.util.InstabugSDKLogger
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

internal object NonFatalMessageRegexValidator {

    /**
     * Uses find(), so a match anywhere in the message counts; a pattern that fails to compile is
     * logged and treated as no match.
     */
    fun matchIgnoreNonFatalRegexWithActualMessage(emRegex: String, message: String) = try {
        val regexValidator = Pattern.compile(emRegex)
        regexValidator.matcher(message).find()
    } catch (patternSyntaxException: PatternSyntaxException) {
        InstabugSDKLogger.w(
            "IBG-CR",
            "Invalid non-fatal filtering rule invalid regex $emRegex " +
                ") ${patternSyntaxException.message}",
        )
        false
    }
}
