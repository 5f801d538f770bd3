@file:JvmName("ErrorExtensions")

package com.instabug.library.util.extenstions

/** A log line for an error: the given message (if any) and the error's own. */
fun constructErrorMessage(message: String?, throwable: Throwable): String =
    listOfNotNull(message, throwable.toString()).joinToString(": ")

@JvmName("constructErrorMessageOf")
fun String?.constructErrorMessage(throwable: Throwable): String = constructErrorMessage(this, throwable)
