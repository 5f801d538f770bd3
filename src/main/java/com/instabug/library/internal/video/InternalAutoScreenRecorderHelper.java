/*
 * Finds recordings by listing the auto recording directory on each call and keeps no state between
 * calls. The newest recording is the file with the latest modification time; delete and
 * getAutoScreenRecordingFileUri both act on it, and clear removes the directory through FileUtils.
 * Without an application context every method acts as if there were no recordings.
 */
package com.instabug.library.internal.video;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.internal.storage.AttachmentManager;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.FileUtils;

import java.io.File;

/**
 * The session's automatic screen recordings, kept as files in the auto recording directory; the
 * newest one goes with a report.
 */
public class InternalAutoScreenRecorderHelper implements ScreenRecordingContract {

    private static final InternalAutoScreenRecorderHelper INSTANCE = new InternalAutoScreenRecorderHelper();

    public static InternalAutoScreenRecorderHelper getInstance() {
        return INSTANCE;
    }

    @Nullable
    private File directory() {
        Context context = Instabug.getApplicationContext();
        // Before the SDK has an application context there is no directory.
        return context == null ? null : AttachmentManager.getAutoScreenRecordingVideosDirectory(context);
    }

    @Nullable
    private File newestRecording() {
        File directory = directory();
        // listFiles gives null for a missing or unreadable directory; the filter leaves out
        // subfolders.
        File[] files = directory == null ? null : directory.listFiles(File::isFile);
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Strict > keeps the first of several files with equal times, in the order
                // listFiles returned them.
                if (newest == null || file.lastModified() > newest.lastModified()) newest = file;
            }
        }
        return newest;
    }

    /** Deletes all the recordings. */
    @Override
    public void clear() {
        File directory = directory();
        // Does nothing when there is no application context.
        if (directory != null) FileUtils.deleteDirectory(directory);
    }

    /** Deletes the newest recording. */
    @Override
    public void delete() {
        File newest = newestRecording();
        // The result of delete is ignored, so a file that can't be removed stays and is still
        // found as the newest.
        if (newest != null) newest.delete();
    }

    @Nullable
    @Override
    public Uri getAutoScreenRecordingFileUri() {
        File newest = newestRecording();
        return newest == null ? null : Uri.fromFile(newest);
    }

    @Override
    public boolean isEnabled() {
        // Reads the setting on each call, so a change is seen at once.
        return SettingsManager.getInstance().isAutoScreenRecordingEnabled();
    }
}
