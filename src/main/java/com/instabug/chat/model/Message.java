package com.instabug.chat.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of a chat: sent by the user (outbound) or a reply from the team (inbound).
 */
public class Message {

    public enum MessageState {
        READY_TO_BE_SENT, SENT
    }

    private String id;
    private String body;
    private String senderName;
    private long messagedAt;
    private boolean inbound;
    private boolean read;
    private MessageState messageState;

    public Message(String id, String body, String senderName, long messagedAt, boolean inbound, boolean read, MessageState messageState) {
        this.id = id;
        this.body = body;
        this.senderName = senderName;
        this.messagedAt = messagedAt;
        this.inbound = inbound;
        this.read = read;
        this.messageState = messageState;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getMessagedAt() {
        return messagedAt;
    }

    public boolean isInbound() {
        return inbound;
    }

    public boolean isRead() {
        return read;
    }

    public MessageState getMessageState() {
        return messageState;
    }

    JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("id", id).put("body", body).put("sender_name", senderName)
                .put("messaged_at", messagedAt).put("inbound", inbound).put("read", read)
                .put("messages_state", messageState.name());
    }

    static Message fromJsonObject(JSONObject object) {
        return new Message(object.optString("id"), object.optString("body"), object.optString("sender_name"),
                object.optLong("messaged_at"), object.optBoolean("inbound"), object.optBoolean("read"),
                MessageState.valueOf(object.optString("messages_state", MessageState.SENT.name())));
    }
}
