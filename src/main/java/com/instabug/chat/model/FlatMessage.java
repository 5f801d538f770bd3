/*
 * Turns a list of messages into the rows a message list shows: one row for a message's non-empty
 * text, carrying its actions, and one row for each of its attachments. Each row copies the sending
 * time, direction and sender avatar from its message, so a row keeps no link back to it. Only the
 * mode changes after creation.
 */
package com.instabug.chat.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** One row of the message list: a message's text, or one of its files. */
public class FlatMessage {

    public enum Type {
        MESSAGE, IMAGE, AUDIO, VIDEO
    }

    public enum Mode {
        NONE, PLAYING
    }

    /**
     * Null for an attachment whose type string is none of image, audio or video; MESSAGE for a
     * text row.
     */
    @Nullable
    private final Type type;
    @Nullable
    private final String body;
    @Nullable
    private final String path;
    @Nullable
    private final String url;
    private final long messagedAt;
    private final boolean inbound;
    @Nullable
    private final String senderAvatarUrl;
    @Nullable
    private final ArrayList<MessageAction> messageActions;
    /**
     * The only mutable field; every row starts as NONE and setMode switches it, for example to
     * PLAYING.
     */
    private Mode mode = Mode.NONE;

    FlatMessage(@Nullable Type type, @Nullable String body, @Nullable String path, @Nullable String url, Message message,
                @Nullable ArrayList<MessageAction> messageActions) {
        this.type = type;
        this.body = body;
        this.path = path;
        this.url = url;
        this.messagedAt = message.getMessagedAt();
        this.inbound = message.isInbound();
        this.senderAvatarUrl = message.getSenderAvatarUrl();
        this.messageActions = messageActions;
    }

    /** The rows of the messages, in order: each message's text (with its actions), then its files. */
    public static List<FlatMessage> flatten(List<Message> messages) {
        List<FlatMessage> flat = new ArrayList<>();
        for (Message message : messages) {
            // A message with null or empty text yields no text row, so a message holding only
            // files yields only file rows, and one with neither yields none.
            if (message.getBody() != null && !message.getBody().isEmpty()) {
                flat.add(new FlatMessage(Type.MESSAGE, message.getBody(), null, null, message, message.getActions()));
            }
            for (Message.Attachment attachment : message.getAttachments()) {
                // File rows carry no body and no actions; a message with text and two images
                // yields three rows: MESSAGE, IMAGE, IMAGE.
                flat.add(new FlatMessage(typeOf(attachment.type), null, attachment.localPath, attachment.url, message, null));
            }
        }
        return flat;
    }

    @Nullable
    private static Type typeOf(String attachmentType) {
        // Matched case-sensitively: "Image" falls to the default and gives a null type.
        switch (attachmentType) {
            case "image":
                return Type.IMAGE;
            case "audio":
                return Type.AUDIO;
            case "video":
                return Type.VIDEO;
            default:
                return null;
        }
    }

    @Nullable
    public Type getType() {
        return type;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public long getMessagedAt() {
        return messagedAt;
    }

    public boolean isInbound() {
        return inbound;
    }

    @Nullable
    public String getSenderAvatarUrl() {
        return senderAvatarUrl;
    }

    @Nullable
    public ArrayList<MessageAction> getMessageActions() {
        return messageActions;
    }

    public boolean hasActions() {
        return messageActions != null && !messageActions.isEmpty();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
