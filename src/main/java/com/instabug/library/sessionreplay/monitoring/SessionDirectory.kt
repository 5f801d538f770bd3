/*
 * Represents one session's folder inside the monitoring directory, named by the session id and
 * holding that session's analytics.txt.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.Directory
import java.io.File

internal class SessionDirectory(
    val sessionId: String,
    parent: MonitoringDirectory
) : Directory(parent, sessionId) {

    /**
     * A new File object is built on each access. The file is not checked for or created here.
     */
    val analyticsFile get() = File(this, "analytics.txt")

}
