@file:JvmName("IgnoreNonFatalValidatorUtilityKt")

package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.crash.models.IgnoredNonFatal
import com.instabug.library.Instabug
import com.instabug.library.util.DeviceStateProvider
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

// Checks that at least one rule property holds a non-blank value.
internal fun IgnoredNonFatal.hasValidData(): Boolean {
    return !gs.isNullOrBlank() ||
        !en.isNullOrBlank() ||
        !emRegex.isNullOrBlank() ||
        appVersions?.any { it.isNotBlank() } == true
}

/**
 * This function validates the non fatal message against the provided regex,
 * It uses [NonFatalMessageRegexValidator] to check if the message matches the
 * pattern provided.if no regex is provided it will return true.
 * @receiver [IgnoredNonFatal] the object to validate.
 * @param jsonObject [JSONObject] the non fatal crash data.
 */
internal fun IgnoredNonFatal.validateMessageWithEmRegex(jsonObject: JSONObject): Boolean {
    try {
        val actualMessage = (jsonObject.optJSONObject("error")?.optString("message") ?: "")
            .ifEmpty { jsonObject.optString("e_message") }
        return emRegex?.ifEmpty { null }?.let { pattern ->
            NonFatalMessageRegexValidator.matchIgnoreNonFatalRegexWithActualMessage(
                pattern,
                actualMessage,
            )
        } ?: true // if no regex is provided it will return true
    } catch (e: Throwable) {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while extracting message: ${e.message}",
        )
    }
    return false
}

/**
 * This function validates the non fatal exception name against the provided exception name,
 * It checks if the exception name equals the provided one.
 * if no exception name is provided it will return true.
 * @receiver [IgnoredNonFatal] the object to validate.
 * @param jsonObject [JSONObject] the non fatal crash data.
 */
internal fun IgnoredNonFatal.validateExceptionName(jsonObject: JSONObject): Boolean {
    try {
        val actualExceptionName = jsonObject.optJSONObject("error")?.optString("name")
            .orEmpty()
            .ifEmpty { jsonObject.optString("e_name") }
        return en?.ifEmpty { null }?.let { pattern ->
            actualExceptionName == pattern // compare the actual exception name with the provided exception name
        } ?: true // if no exception name is provided it will return true
    } catch (e: Throwable) {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while extracting exception name: ${e.message}",
        )
    }
    return false
}

/**
 * This function validates the non fatal data against the server data based on the app version,
 * It checks if the current app version matches any of the app versions fetched from the server.
 * If the `appVersions` array is empty, it returns true.
 * @receiver [IgnoredNonFatal] the object to validate.
 */
internal fun IgnoredNonFatal.validateAppVersion(): Boolean {
    val currentAppVersion =
        DeviceStateProvider.getAppVersion(Instabug.getApplicationContext())

    // If appVersions is null or empty, any app version matches.
    appVersions?.ifEmpty { null }?.let {
        return it.any { version ->
            version == currentAppVersion
        }
    } ?: return true
}

/**
 * This function validates the non fatal data against the server data based on the fingerPrint hash of the non fatal,
 * It checks if the fingerPrint hash of the non fatal matches the gs hash provided by the server,
 * If no gs is provided it will return true.
 * @param fingerPrint [JSONObject] the CrashFingerPrint of the non fatal.
 */
internal fun IgnoredNonFatal.validateFingerPrint(fingerPrint: JSONObject?): Boolean {
    val fingerPrintLength = fingerPrint?.optInt("length")
    val originalFingerPrint = fingerPrint?.optString("original")
    return if (gs.isNullOrEmpty()) {
        true
    } else if (fingerPrintLength != null && fingerPrintLength < 40) {
        // if the length of the fingerprint is less than 40 characters, we compare the fingerprint itself
        gs == originalFingerPrint
    } else {
        // otherwise we check whether the original fingerprint contains gs
        originalFingerPrint?.contains(gs!!) == true
    }
}
