package com.instabug.library.internal.video;

import android.net.Uri;

import androidx.annotation.Nullable;

/** A screen recording a report can take: whether it's on, its file, and forgetting or deleting it. */
public interface ScreenRecordingContract {

    void clear();

    void delete();

    @Nullable
    Uri getAutoScreenRecordingFileUri();

    boolean isEnabled();
}
