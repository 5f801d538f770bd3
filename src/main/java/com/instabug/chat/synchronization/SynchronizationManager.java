/*
 * Runs the chat sync loop on a single networking thread: each pass posts the read queue, the
 * newest sent message time and the message count, merges the answered messages into the cached
 * chats, notifies each chat's new replies, then schedules the next pass after the answered ttl. A
 * generation counter ties each pass and each delayed restart to the sync call that began it, so a
 * later sync or stop turns the older ones into no-ops.
 */
package com.instabug.chat.synchronization;

import android.content.Context;

import com.instabug.chat.cache.CacheUtility;
import com.instabug.chat.cache.ChatsCacheManager;
import com.instabug.chat.model.Chat;
import com.instabug.chat.model.Message;
import com.instabug.chat.model.ReadMessage;
import com.instabug.chat.network.service.ChatsService;
import com.instabug.chat.notification.NotificationManager;
import com.instabug.chat.cache.ReadQueueCacheManager;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the team's replies: a sync tells the backend the newest message held and the messages
 * read, takes the messages it answers into the chats, shows the new replies, and runs again after
 * the backend's ttl (seconds) until stopped.
 */
public class SynchronizationManager {

    private static final String TAG = "IBG-BR";
    private static final long DEFAULT_TTL_SECONDS = 60;
    private static SynchronizationManager instance;

    private final ChatsService service = new ChatsService();
    private volatile boolean stopped;
    /**
     * Raised by every sync and stop; if sync makes it 3 and a second sync makes it 4, the pass
     * carrying 3 returns at its first check.
     */
    private volatile int generation;

    public static synchronized void init(Context context) {
        // Only clears the stop flag; no pass starts until sync is called.
        getInstance().stopped = false;
    }

    public static synchronized SynchronizationManager getInstance() {
        if (instance == null) instance = new SynchronizationManager();
        return instance;
    }

    /** Syncs now; a full sync (the user changed) asks for every message, not only the newer ones. */
    public void sync(final boolean full) {
        stopped = false;
        final int run = ++generation;
        PoolProvider.getNetworkingSingleThreadExecutorService("CHATS_SYNC").execute(() -> runSync(full, run));
    }

    public void stop() {
        stopped = true;
        generation++;
    }

    public void release() {
        stop();
    }

    private void runSync(boolean full, int run) {
        if (stopped || run != generation || !InstabugCore.isFeatureEnabled("REPLIES")) return;
        long ttl = DEFAULT_TTL_SECONDS;
        try {
            List<ReadMessage> read = ReadQueueCacheManager.getAll();
            int count = 0;
            for (Chat chat : ChatsCacheManager.getChats()) count += chat.getMessages().size();
            // A full sync sends 0 as the newest time so the backend answers every message; the
            // count covers all cached messages either way.
            JSONObject response = service.sync(full ? 0 : ChatsCacheManager.getLastMessageMessagedAt(), count, read);
            // Only the read messages this pass sent are dropped, and only once the request
            // succeeded; ones queued meanwhile, or all of them after a failure, stay for the next
            // pass.
            ReadQueueCacheManager.removeAll(read);
            ttl = response.optLong("ttl", DEFAULT_TTL_SECONDS);
            JSONArray chats = response.optJSONArray("chats");
            for (int i = 0; chats != null && i < chats.length(); i++) {
                JSONObject jsonChat = chats.getJSONObject(i);
                JSONArray jsonMessages = jsonChat.optJSONArray("messages");
                List<Message> messages = new ArrayList<>();
                for (int j = 0; jsonMessages != null && j < jsonMessages.length(); j++) {
                    messages.add(Message.fromJsonObject(jsonMessages.getJSONObject(j)));
                }
                List<Message> replies = ChatsCacheManager.addSyncedMessages(jsonChat.getString("id"), messages);
                if (!replies.isEmpty()) NotificationManager.getInstance().showNotification(jsonChat.getString("id"), replies);
            }
            CacheUtility.dumpCache();
        } catch (Exception e) {
            InstabugSDKLogger.e(TAG, "syncing the chats failed: " + e.getMessage());
        }
        // Reached after a failure too, with the 60 second default if it came before ttl was read;
        // a ttl of 30 waits 30000 ms.
        if (run == generation && !stopped) {
            PoolProvider.postDelayedTask(() -> {
                // Checked again when the delay ends, since a sync or stop in between must cancel
                // this restart.
                if (run == generation && !stopped) sync(false);
            }, ttl * 1000);
        }
    }
}
