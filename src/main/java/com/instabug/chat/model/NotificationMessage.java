/*
 * Holds what a reply notification displays, fixed at construction: the sender's name, the reply
 * text and the avatar URL, each possibly null, plus the id of the chat the notification belongs
 * to.
 */
package com.instabug.chat.model;

import androidx.annotation.Nullable;

/** What the reply notification shows: who replied, the reply, and the chat to open. */
public class NotificationMessage {

    @Nullable
    private final String from;
    @Nullable
    private final String body;
    @Nullable
    private final String avatarURL;
    private final String chatId;

    public NotificationMessage(@Nullable String from, @Nullable String body, @Nullable String avatarURL, String chatId) {
        this.from = from;
        this.body = body;
        this.avatarURL = avatarURL;
        this.chatId = chatId;
    }

    @Nullable
    public String getFrom() {
        return from;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public String getAvatarURL() {
        return avatarURL;
    }

    public String getChatId() {
        return chatId;
    }
}
