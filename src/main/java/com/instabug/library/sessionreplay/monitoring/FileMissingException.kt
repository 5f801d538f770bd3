/*
 * Exception for a file that doesn't exist, naming it in its message.
 */
package com.instabug.library.sessionreplay.monitoring

internal class FileMissingException(fileName: String) : Exception("$fileName Doesn't exist.")
