/*
 * Picks each session directory's analytics.txt as the file for file-store operations. The file is
 * returned whether or not it exists on disk.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.internal.filestore.FileSelector
import java.io.File

internal class SessionAnalyticsFileSelector : FileSelector<SessionDirectory> {

    override fun invoke(input: SessionDirectory): File? = input.analyticsFile

}
