package com.instabug.library.internal.storage;

import android.content.Context;

import java.io.File;

public class DiskUtils {

    /** The SDK's own directory in the app's internal storage, made if missing. */
    public static File getInstabugInternalDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "instabug");
        if (!directory.exists()) directory.mkdirs();
        return directory;
    }

    /** Disk operations for the context: {@code with(ctx).writeOperation(op).execute()}. */
    public static DiskUtils with(Context context) {
        return new DiskUtils();
    }

    public com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation writeOperation(
            com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation operation) {
        return operation;
    }
}
