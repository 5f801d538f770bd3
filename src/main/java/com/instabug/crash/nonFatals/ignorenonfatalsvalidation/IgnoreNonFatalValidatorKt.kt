@file:JvmName("IgnoreNonFatalValidatorKt")

package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.util.InstabugSDKLogger

/**
 * This function validates the ignore non-fatal data fetched from the server against the crash data
 * @param jsonObject [JSONObject] the non fatal crash data.
 * @param fingerPrint [JSONObject] the fingerPrint of the non fatal crash which could be null
 * @return [Boolean] true if the crash data matches the server data, false otherwise.
 */
internal val IgnoreNonFatalValidatorImp = IgnoreNonFatalValidator { jsonObject, fingerPrint ->
    when {
        !CrashesServiceLocator.crashConfigurationProvider.isIgnoreNonFatalAvailable -> {
            InstabugSDKLogger.w(
                "IBG-CR",
                "Rules are empty,invalid non fatal filtering rules",
            )
            false
        }

        else -> CrashesServiceLocator.crashConfigurationProvider.ignoreNonFatalList
            ?.filter { it.hasValidData() }?.any {
                it.validateMessageWithEmRegex(jsonObject) &&
                    it.validateExceptionName(jsonObject) &&
                    it.validateAppVersion() &&
                    it.validateFingerPrint(fingerPrint)
            } ?: false
    }
}
