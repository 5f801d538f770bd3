/*
 * Exception for a directory that doesn't exist, naming it in its message.
 */
package com.instabug.library.sessionreplay.monitoring

internal class DirectoryMissingException(directoryName: String) :
    Exception("$directoryName Doesn't exist.")
