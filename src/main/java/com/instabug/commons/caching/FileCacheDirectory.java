package com.instabug.commons.caching;

import androidx.annotation.Nullable;

import java.io.File;

/** A cache directory of a part (it may be inside the current session's directory). */
public interface FileCacheDirectory {
    @Nullable
    File getFileDirectory();
}
