/*
 * Builds the folder path for one bug's attachments under the internal storage directory, or
 * returns null if either argument is null; it only forms the string and creates nothing on disk.
 */
package com.instabug.bug.utils

import android.content.Context
import com.instabug.library.internal.storage.DiskUtils
import kotlin.jvm.JvmStatic

/**
 * The Util class for Bugs feature.
 *
 */
public object BugUtils {
    @JvmStatic
    public fun getBugAttachmentFolder(context: Context?, bugId: String?): String? {
        if (bugId == null || context == null) return null

        val directory = DiskUtils.getInstabugInternalDirectory(context).absolutePath
        return "$directory/bug_reporting/Bug_$bugId/"
    }
}
