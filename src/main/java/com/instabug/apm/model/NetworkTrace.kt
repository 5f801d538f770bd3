/*
 * Holds a captured request as nullable text fields plus primitive sizes, code and duration, with
 * no behavior of its own. Unset strings read null and unset numbers read 0, except startTime,
 * which is null so that unset differs from zero.
 */
package com.instabug.apm.model

/** A captured network request as handed to the app's network trace listeners. */
class NetworkTrace {
    var carrier: String? = null
    var errorMessage: String? = null
    var method: String? = null
    var radio: String? = null
    var requestBody: String? = null
    var requestBodySize: Long = 0
    var requestContentType: String? = null
    var requestHeaders: String? = null
    var responseBody: String? = null
    var responseBodySize: Long = 0
    var responseCode: Int = 0
    var responseContentType: String? = null
    var responseHeaders: String? = null
    var startTime: Long? = null
    var totalDuration: Long = 0
    var url: String? = null
}
