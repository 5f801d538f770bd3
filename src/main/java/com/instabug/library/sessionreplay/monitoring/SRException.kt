/*
 * Base exception for session replay failures that carries a string code along with its message and
 * cause.
 */
package com.instabug.library.sessionreplay.monitoring

internal abstract class SRException(
    val code: String,
    message: String,
    cause: Throwable?
) : Exception(message, cause)
