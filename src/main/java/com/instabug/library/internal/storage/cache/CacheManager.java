package com.instabug.library.internal.storage.cache;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's named on-disk caches.
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();
    private final Map<String, OnDiskCache<?>> caches = new ConcurrentHashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /** Registers the cache, in place of one with the same id. */
    public void addCache(OnDiskCache<?> cache) {
        caches.put(cache.getId(), cache);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <V extends Cacheable> OnDiskCache<V> getCache(String id) {
        return (OnDiskCache<V>) caches.get(id);
    }
}
