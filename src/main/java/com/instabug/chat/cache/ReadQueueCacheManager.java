package com.instabug.chat.cache;

import com.instabug.chat.model.ReadMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages the user read, queued until the backend is told; saved to "read_queue_disk_cache_key".
 */
public class ReadQueueCacheManager {

    private static final CachedList<ReadMessage> READ_QUEUE = new CachedList<>("read_queue_disk_cache_key");

    public static synchronized void add(ReadMessage readMessage) {
        if (!READ_QUEUE.get().contains(readMessage)) READ_QUEUE.get().add(readMessage);
    }

    public static synchronized List<ReadMessage> getAll() {
        return new ArrayList<>(READ_QUEUE.get());
    }

    /** Drops the given messages once the backend knows they were read. */
    public static synchronized void removeAll(List<ReadMessage> told) {
        READ_QUEUE.get().removeAll(told);
    }

    public static synchronized void saveCacheToDisk() throws Exception {
        READ_QUEUE.saveToDisk();
    }
}
