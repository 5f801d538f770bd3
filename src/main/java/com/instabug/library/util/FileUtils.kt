package com.instabug.library.util

import java.io.File

object FileUtils {

    @JvmStatic
    fun sortByLastModifiedAsc(files: MutableList<File>) = files.sortBy { it.lastModified() }

    /** The size of a file, or of all files under a directory, in KB. */
    @JvmStatic
    fun getSize(file: File): Long = file.walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024

    @JvmStatic
    fun deleteDirectory(directory: File?): Boolean = directory?.deleteRecursively() ?: false
}
