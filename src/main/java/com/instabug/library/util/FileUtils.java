package com.instabug.library.util;

import java.io.File;

public class FileUtils {

    /** Deletes the directory with all it holds. */
    public static void deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDirectory(child);
                else child.delete();
            }
        }
        directory.delete();
    }
}
