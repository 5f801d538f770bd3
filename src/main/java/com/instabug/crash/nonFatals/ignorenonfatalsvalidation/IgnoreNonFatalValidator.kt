/*
 * Single-method contract that checks a non-fatal's JSON and optional fingerprint against ignore
 * rules.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import org.json.JSONObject

internal fun interface IgnoreNonFatalValidator {
    fun validateIgnoreNonFatalResponse(jsonObject: JSONObject, fingerPrint: JSONObject?): Boolean
}
