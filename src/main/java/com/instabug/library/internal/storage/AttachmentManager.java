package com.instabug.library.internal.storage;

import android.content.Context;

import java.io.File;

/** Where report attachments are kept. */
public class AttachmentManager {
    /** The attachments directory in the SDK's internal storage, made if missing. */
    public static File getAttachmentInternalDirectory(Context context) {
        File directory = new File(DiskUtils.getInstabugInternalDirectory(context), "attachments");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /** A directory of that name in the SDK's internal directory, made if missing. */
    public static File getNewInternalDirectory(Context context, String name) {
        File directory = new File(DiskUtils.getInstabugInternalDirectory(context), name);
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    public static File getAutoScreenRecordingVideosDirectory(Context context) {
        return getNewInternalDirectory(context, "auto_recording");
    }
}
