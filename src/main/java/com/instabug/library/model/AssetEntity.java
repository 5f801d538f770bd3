/*
 * Pairs a remote asset's key, media kind and URL with the local file it is cached in; all four are
 * set once by the constructor and only read afterwards.
 */
package com.instabug.library.model;

import java.io.File;

/** A remote asset (image, video, audio) and the file it is cached in. */
public class AssetEntity {

    public enum AssetType {
        IMAGE, VIDEO, AUDIO
    }

    private final String key;
    private final AssetType type;
    private final String url;
    private final File file;

    /**
     * No argument is checked; nulls are stored as given.
     */
    public AssetEntity(String key, AssetType type, String url, File file) {
        this.key = key;
        this.type = type;
        this.url = url;
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public AssetType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }
}
