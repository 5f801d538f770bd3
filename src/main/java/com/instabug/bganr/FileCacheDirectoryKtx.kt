package com.instabug.bganr

import com.instabug.commons.caching.FileCacheDirectory

/** Deletes the directory and all it holds. */
internal fun FileCacheDirectory.deleteFileDir() {
    fileDirectory?.deleteRecursively()
}
