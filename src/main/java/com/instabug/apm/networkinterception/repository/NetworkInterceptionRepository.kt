/*
 * Holds the mutable listener and async sanitizer for captured network logs.
 * UserDefinedSanitizerFactory reads networkLogListener each time it builds a sanitizer.
 */
package com.instabug.apm.networkinterception.repository

import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot

internal interface NetworkInterceptionRepository {

    var networkLogListener: NetworkLogListener?
    var asyncSanitizer: AsyncSanitizer<NetworkLogSnapshot>?
}
