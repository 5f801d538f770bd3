package com.instabug.chat.cache;

import com.instabug.chat.model.Chat;
import com.instabug.chat.model.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's chats, kept in memory and saved to the "chats_disk_cache" on-disk cache.
 */
public class ChatsCacheManager {

    private static final CachedList<Chat> CHATS = new CachedList<>("chats_disk_cache");

    /** Chats started offline, not yet created on the backend. */
    public static synchronized List<Chat> getOfflineChats() {
        List<Chat> offline = new ArrayList<>();
        for (Chat chat : CHATS.get()) {
            if (chat.getChatState() == Chat.ChatState.READY_TO_BE_SENT) offline.add(chat);
        }
        return offline;
    }

    /** Messages waiting to be sent in chats the backend has. */
    public static synchronized List<Message> getOfflineMessages() {
        List<Message> offline = new ArrayList<>();
        for (Chat chat : CHATS.get()) {
            if (chat.getChatState() != Chat.ChatState.SENT) continue;
            for (Message message : chat.getMessages()) {
                if (message.getMessageState() == Message.MessageState.READY_TO_BE_SENT) offline.add(message);
            }
        }
        return offline;
    }

    public static synchronized int getUnreadCount() {
        int count = 0;
        for (Chat chat : CHATS.get()) count += chat.getUnreadCount();
        return count;
    }

    /** Drops the chats that hold no message. */
    public static synchronized void cleanupChats() {
        for (Iterator<Chat> it = CHATS.get().iterator(); it.hasNext(); ) {
            if (it.next().getMessages().isEmpty()) it.remove();
        }
    }

    public static synchronized void saveCacheToDisk() throws Exception {
        CHATS.saveToDisk();
    }

    /**
     * Writes the chats again in the current encryption state; this build stores them as plain JSON.
     */
    public static synchronized void migrateOnEncryptionStateChange() throws Exception {
        CHATS.saveToDisk();
    }
}
