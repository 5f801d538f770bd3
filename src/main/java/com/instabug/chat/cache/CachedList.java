package com.instabug.chat.cache;

import com.instabug.library.internal.storage.cache.CacheManager;
import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.internal.storage.cache.OnDiskCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A list kept in memory and saved to the on-disk cache of the given key, read from it when first
 * registered (or registered again over another file).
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
            // A cache registered again (each wake prepares them) keeps the list memory holds, with the
            // very objects the jobs change in place; only a cache in another file is read.
            if (loadedFrom == null || !disk.getFile().equals(loadedFrom.getFile())) values = disk.getValues();
            loadedFrom = disk;
        }
        return values;
    }

    synchronized void saveToDisk() throws Exception {
        get();
        if (loadedFrom != null) loadedFrom.putValues(values);
    }
}
