/*
 * Queued under CHATS_UPLOAD, it walks a copy of the cached chats: a chat still READY_TO_BE_SENT is
 * created on the backend first, then each of its waiting messages is posted. The answered ids are
 * written onto the cached objects themselves, under the lock ChatsCacheManager's static methods
 * use.
 */
package com.instabug.chat.network;

import com.instabug.chat.cache.CacheUtility;
import com.instabug.chat.cache.ChatsCacheManager;
import com.instabug.chat.model.Chat;
import com.instabug.chat.model.Message;
import com.instabug.chat.network.service.ChatsService;
import com.instabug.library.InstabugNetworkJob;
import com.instabug.library.util.InstabugSDKLogger;

/**
 * Sends what the user wrote offline: creates the chats the backend doesn't have yet, then sends
 * their waiting messages; each keeps the id the backend gives it.
 */
public class InstabugMessageUploaderJob extends InstabugNetworkJob {

    private static final InstabugMessageUploaderJob INSTANCE = new InstabugMessageUploaderJob();
    private final ChatsService service = new ChatsService();

    public static InstabugMessageUploaderJob getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        enqueueJob("CHATS_UPLOAD", this::upload);
    }

    private void upload() {
        for (Chat chat : ChatsCacheManager.getChats()) {
            try {
                if (chat.getChatState() == Chat.ChatState.READY_TO_BE_SENT) {
                    String chatNumber = service.triggerChat(chat);
                    // Locking ChatsCacheManager.class keeps its synchronized static methods out
                    // while the id and state change.
                    synchronized (ChatsCacheManager.class) {
                        chat.setId(chatNumber);
                        chat.setChatState(Chat.ChatState.SENT);
                    }
                }
                // Asked after the chat's creation, since getOfflineMessages lists only messages of
                // SENT chats; contains then keeps this chat's own, matched as the same objects.
                for (Message message : ChatsCacheManager.getOfflineMessages()) {
                    if (!chat.getMessages().contains(message)) continue;
                    String messageId = service.sendMessage(chat.getId(), message);
                    synchronized (ChatsCacheManager.class) {
                        message.setId(messageId);
                        message.setMessageState(Message.MessageState.SENT);
                    }
                }
            } catch (Exception e) {
                InstabugSDKLogger.e("IBG-BR", "uploading the offline chat " + chat.getId() + " failed: " + e.getMessage());
            }
        }
        CacheUtility.dumpCache();
    }
}
