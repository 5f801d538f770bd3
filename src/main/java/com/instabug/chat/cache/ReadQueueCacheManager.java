package com.instabug.chat.cache;

import com.instabug.chat.model.ReadMessage;

/**
 * Messages the user read, queued until the backend is told; saved to "read_queue_disk_cache_key".
 */
public class ReadQueueCacheManager {

    private static final CachedList<ReadMessage> READ_QUEUE = new CachedList<>("read_queue_disk_cache_key");

    public static synchronized void saveCacheToDisk() throws Exception {
        READ_QUEUE.saveToDisk();
    }
}
