/*
 * Keeps the current network log listener and async sanitizer, each null until set. @Volatile makes
 * a value set on one thread visible to reads on other threads.
 */
package com.instabug.apm.networkinterception.repository

import com.instabug.apm.sanitization.AsyncSanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot

internal class NetworkInterceptionRepositoryImpl : NetworkInterceptionRepository {
    @Volatile
    override var networkLogListener: NetworkLogListener? = null

    @Volatile
    override var asyncSanitizer: AsyncSanitizer<NetworkLogSnapshot>? = null
}
