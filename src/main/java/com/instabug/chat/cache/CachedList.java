package com.instabug.chat.cache;

import com.instabug.library.internal.storage.cache.CacheManager;
import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.internal.storage.cache.OnDiskCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A list kept in memory and saved to the on-disk cache of the given key; when another cache is
 * registered under that key, the list is saved to the former one and read from the new one.
 */
class CachedList<V extends Cacheable> {

    private final String diskCacheKey;
    private OnDiskCache<V> loadedFrom;
    private List<V> values = new ArrayList<>();

    CachedList(String diskCacheKey) {
        this.diskCacheKey = diskCacheKey;
    }

    synchronized List<V> get() {
        OnDiskCache<V> disk = CacheManager.getInstance().getCache(diskCacheKey);
        if (disk != null && disk != loadedFrom) {
            // A cache registered again (each wake prepares them): keep what memory holds but disk not yet.
            try {
                if (loadedFrom != null) loadedFrom.putValues(values);
            } catch (Exception ignored) {
            }
            loadedFrom = disk;
            values = disk.getValues();
        }
        return values;
    }

    synchronized void saveToDisk() throws Exception {
        get();
        if (loadedFrom != null) loadedFrom.putValues(values);
    }
}
