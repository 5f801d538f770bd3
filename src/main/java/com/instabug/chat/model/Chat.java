/*
 * Models a chat as an id, a state and an ordered list of messages, and turns it into and out of
 * the JSON string the on-disk cache stores. toJson writes each message through
 * Message.toJsonObject and fromJson rebuilds each with Message.fromJsonObject, so the keys of both
 * classes must agree.
 */
package com.instabug.chat.model;

import com.instabug.library.internal.storage.cache.Cacheable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation with the team. A chat started offline is READY_TO_BE_SENT until the backend creates it.
 */
public class Chat implements Cacheable {

    public enum ChatState {
        READY_TO_BE_SENT, SENT
    }

    private String id;
    private ChatState chatState = ChatState.SENT;
    private final List<Message> messages = new ArrayList<>();

    public Chat() {
    }

    public Chat(String id, ChatState chatState) {
        this.id = id;
        this.chatState = chatState;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setChatState(ChatState chatState) {
        this.chatState = chatState;
    }

    public ChatState getChatState() {
        return chatState;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public int getUnreadCount() {
        int count = 0;
        for (Message message : messages) {
            // Counts only the team's replies (not inbound) that are unread; the user's own
            // messages never add to the count, whatever their read flag.
            if (!message.isInbound() && !message.isRead()) count++;
        }
        return count;
    }

    @Override
    public String toJson() throws JSONException {
        JSONArray jsonMessages = new JSONArray();
        for (Message message : messages) jsonMessages.put(message.toJsonObject());
        return new JSONObject().put("id", id).put("chat_state", chatState.name()).put("messages", jsonMessages).toString();
    }

    @Override
    public void fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        id = object.getString("id");
        // A cached chat without chat_state loads as SENT; a state name this enum lacks makes
        // valueOf throw IllegalArgumentException, which is not a JSONException.
        chatState = ChatState.valueOf(object.optString("chat_state", ChatState.SENT.name()));
        // Clearing first makes reading into a reused Chat replace its messages instead of
        // appending to them.
        messages.clear();
        JSONArray jsonMessages = object.optJSONArray("messages");
        for (int i = 0; jsonMessages != null && i < jsonMessages.length(); i++) {
            messages.add(Message.fromJsonObject(jsonMessages.getJSONObject(i)));
        }
    }
}
