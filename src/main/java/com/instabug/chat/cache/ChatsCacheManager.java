package com.instabug.chat.cache;

import androidx.annotation.Nullable;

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

    public static synchronized List<Chat> getChats() {
        return new ArrayList<>(CHATS.get());
    }

    @Nullable
    public static synchronized Chat getChat(String id) {
        for (Chat chat : CHATS.get()) {
            if (chat.getId().equals(id)) return chat;
        }
        return null;
    }

    public static synchronized void addChat(Chat chat) {
        CHATS.get().add(chat);
    }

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

    /** The time (seconds) of the newest message the backend sent us or took from us; 0 with none. */
    public static synchronized long getLastMessageMessagedAt() {
        long last = 0;
        for (Chat chat : CHATS.get()) {
            for (Message message : chat.getMessages()) {
                if (message.getMessageState() == Message.MessageState.SENT) last = Math.max(last, message.getMessagedAt());
            }
        }
        return last;
    }

    /**
     * Adds the messages synced from the backend to their chats (creating the chats it has and we
     * don't), skipping the ones we already hold; returns the team's replies that are new.
     */
    public static synchronized List<Message> addSyncedMessages(String chatId, List<Message> messages) {
        Chat chat = getChat(chatId);
        if (chat == null) {
            chat = new Chat(chatId, Chat.ChatState.SENT);
            CHATS.get().add(chat);
        }
        List<Message> newReplies = new ArrayList<>();
        outer:
        for (Message message : messages) {
            for (Message held : chat.getMessages()) {
                if (held.getId().equals(message.getId())) continue outer;
            }
            chat.getMessages().add(message);
            if (!message.isInbound() && !message.isRead()) newReplies.add(message);
        }
        return newReplies;
    }

    /** Drops the chats that hold no message. */
    public static synchronized void cleanupChats() {
        for (Iterator<Chat> it = CHATS.get().iterator(); it.hasNext(); ) {
            if (it.next().getMessages().isEmpty()) it.remove();
        }
    }

    /** Forgets every chat (the user logged out). */
    public static synchronized void clear() {
        CHATS.get().clear();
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
