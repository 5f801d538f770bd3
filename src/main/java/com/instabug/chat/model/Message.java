/*
 * Models one chat message with its files and action buttons, and maps it to and from the JSON
 * objects that Chat stores and the sync answer carries. toJsonObject writes the same keys
 * fromJsonObject reads, including messages_state, so a cached message round-trips, while a backend
 * message lacks that key and reads as SENT. The id, read flag and state have setters; the
 * attachment and action lists are returned as they are, so callers change them in place.
 */
package com.instabug.chat.model;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A message of a chat. Inbound means sent by the user, into the team's inbox; the team's replies
 * are not inbound. messagedAt is in seconds.
 */
public class Message {

    public enum MessageState {
        READY_TO_BE_SENT, SENT
    }

    /** A file of a message: "image", "audio" or "video", at a URL (sent) or a local path (not yet sent). */
    public static class Attachment {
        /**
         * FlatMessage compares this string as it is, so only the lower-case names map to a row
         * type.
         */
        public final String type;
        @Nullable
        public final String url;
        @Nullable
        public final String localPath;

        public Attachment(String type, @Nullable String url, @Nullable String localPath) {
            this.type = type;
            this.url = url;
            this.localPath = localPath;
        }
    }

    private String id;
    private String body;
    private String senderName;
    @Nullable
    private String senderAvatarUrl;
    /**
     * Seconds, the unit sync sends back as last_message_messaged_at; a missing JSON value reads as
     * 0.
     */
    private long messagedAt;
    private boolean inbound;
    private boolean read;
    /**
     * READY_TO_BE_SENT until the uploader sets SENT; only SENT messages count toward the newest
     * time a sync reports.
     */
    private MessageState messageState;
    private final ArrayList<Attachment> attachments = new ArrayList<>();
    private final ArrayList<MessageAction> actions = new ArrayList<>();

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

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public String getSenderName() {
        return senderName;
    }

    @Nullable
    public String getSenderAvatarUrl() {
        return senderAvatarUrl;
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

    public void setRead(boolean read) {
        this.read = read;
    }

    public MessageState getMessageState() {
        return messageState;
    }

    public void setMessageState(MessageState messageState) {
        this.messageState = messageState;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<MessageAction> getActions() {
        return actions;
    }

    JSONObject toJsonObject() throws JSONException {
        JSONArray jsonAttachments = new JSONArray();
        // putOpt leaves url or local_path out when null, so an unsent file stores only its type
        // and local path.
        for (Attachment a : attachments) {
            jsonAttachments.put(new JSONObject().put("type", a.type).putOpt("url", a.url).putOpt("local_path", a.localPath));
        }
        JSONArray jsonActions = new JSONArray();
        for (MessageAction action : actions) {
            jsonActions.put(new JSONObject().put("title", action.getTitle()).put("url", action.getUrl()));
        }
        // The state goes under messages_state, the key fromJsonObject reads; renaming one side
        // alone would load every cached message as SENT.
        return new JSONObject().put("id", id).put("body", body).put("sender_name", senderName)
                .putOpt("sender_avatar_url", senderAvatarUrl)
                .put("messaged_at", messagedAt).put("inbound", inbound).put("read", read)
                .put("messages_state", messageState.name())
                .put("attachments", jsonAttachments).put("actions", jsonActions);
    }

    /** Reads a cached message, or one of the backend's (which has no state: it is sent). */
    public static Message fromJsonObject(JSONObject object) {
        // Missing keys read as empty strings, 0 or false, and a missing state as SENT; an unknown
        // state name throws IllegalArgumentException from valueOf.
        Message message = new Message(object.optString("id"), object.optString("body"), object.optString("sender_name"),
                object.optLong("messaged_at"), object.optBoolean("inbound"), object.optBoolean("read"),
                MessageState.valueOf(object.optString("messages_state", MessageState.SENT.name())));
        // The null fallback keeps an absent avatar null, matching putOpt leaving it out when
        // writing.
        message.senderAvatarUrl = object.optString("sender_avatar_url", null);
        JSONArray jsonAttachments = object.optJSONArray("attachments");
        for (int i = 0; jsonAttachments != null && i < jsonAttachments.length(); i++) {
            JSONObject a = jsonAttachments.optJSONObject(i);
            // Entries that are not objects are skipped instead of failing the whole message.
            if (a != null) message.attachments.add(new Attachment(a.optString("type"), a.optString("url", null), a.optString("local_path", null)));
        }
        JSONArray jsonActions = object.optJSONArray("actions");
        for (int i = 0; jsonActions != null && i < jsonActions.length(); i++) {
            JSONObject a = jsonActions.optJSONObject(i);
            // A missing title or url becomes an empty string.
            if (a != null) message.actions.add(new MessageAction(a.optString("title"), a.optString("url")));
        }
        return message;
    }
}
