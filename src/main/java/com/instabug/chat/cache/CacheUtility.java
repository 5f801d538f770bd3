/*
 * Hands chat cache work to an executor fetched by one shared name, so it runs off the caller's
 * thread. prepareCache builds one OnDiskCache for Chat and one for ReadMessage and adds both to
 * CacheManager. dumpCache asks ChatsCacheManager and ReadQueueCacheManager to save to disk, and
 * cleanupChats passes cleanup to ChatsCacheManager. Each task catches any Exception and only logs
 * it, so callers never see a failure.
 */
package com.instabug.chat.cache;

import android.content.Context;

import com.instabug.chat.model.Chat;
import com.instabug.chat.model.ReadMessage;
import com.instabug.library.internal.storage.cache.CacheManager;
import com.instabug.library.internal.storage.cache.OnDiskCache;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

public abstract class CacheUtility {
    /**
     * All three methods use this name to look up their executor.
     */
    private static final String SINGLE_THREAD_NAME = "chats-cache-executor";

    public static void prepareCache(final Context context) {
        PoolProvider.getSingleThreadExecutor(SINGLE_THREAD_NAME)
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each cache gets its own key and file path, one for chats and one for
                            // the read queue.
                            OnDiskCache<Chat> chatsDiskCache = new OnDiskCache<>(context, "chats_disk_cache", "/chats.cache", Chat.class);
                            CacheManager.getInstance().addCache(chatsDiskCache);
                            OnDiskCache<ReadMessage> readQueuCache = new OnDiskCache<>(context, "read_queue_disk_cache_key", "/read_queue.cache", ReadMessage.class);
                            CacheManager.getInstance().addCache(readQueuCache);

                        } catch (Exception e) {
                            InstabugSDKLogger.e("IBG-BR", "failed to prepare chat cache due to " + e.getMessage());
                        }
                    }
                });
    }

    public static void dumpCache() {
        PoolProvider.getSingleThreadExecutor(SINGLE_THREAD_NAME)
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ChatsCacheManager.saveCacheToDisk();
                            // This runs after the chats save in the same try block, so if the
                            // chats save throws, the read queue is not saved.
                            ReadQueueCacheManager.saveCacheToDisk();
                        } catch (Exception e) {
                            InstabugSDKLogger.e("IBG-BR", "failed to dump chat cache " + e.getMessage());
                        }
                    }
                });
    }

    public static void cleanupChats() {
        PoolProvider.getSingleThreadExecutor(SINGLE_THREAD_NAME)
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ChatsCacheManager.cleanupChats();
                        } catch (Exception e) {
                            InstabugSDKLogger.e("IBG-BR", "failed to clean chat cache " + e.getMessage());
                        }
                    }
                });
    }
}
