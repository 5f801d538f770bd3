package com.instabug.library.internal.storage;

import android.content.Context;

import java.io.File;

/** Where the SDK keeps its attachments on the device. */
public class AttachmentManager {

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
