package com.instabug.commons

import java.io.InputStream

/**
 * An abstraction of the OS app exit details.
 *
 * A simple container that holds the main exit details on a given running process across a
 * series of restarts. i.e. timestamp, reason, importance, and trace
 *
 * In case of Android R+, or - by means of extension - StyledExitInfoExtractor, the class instance
 * is an exact representation of the [android.app.ApplicationExitInfo] object.
 *
 * With it is the same interface and attributes but way less dependencies and code.
 *
 */
data class OSExitInfo(
    val internalReason: Int,
    /**
     * The UTC time point at which the subject process has exited.
     * @link [android.app.ApplicationExitInfo.getTimestamp]
     */
    val timestamp: Long,
    /**
     * The importance of the subject process, to indicate how much the user is aware of its existence.
     * @link [android.app.ApplicationExitInfo.getImportance]
     */
    val importance: Int,
    /**
     * If the OS exit details have a trace or not. Only valid for certain exit reasons such as ANRs,
     * native crashes, etc.
     * For JVM crashes, this is always null as it is handled and logged normally by the Instabug SDK.
     * @link [android.app.ApplicationExitInfo.getTraceInputStream]
     */
    val traceStream: () -> InputStream?
)
