package com.instabug.chat.model;

import com.instabug.library.internal.storage.cache.Cacheable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO class used to hold the data of a read message.
 *
 */
public class ReadMessage implements Cacheable {

    private String chatNumber;
    private String messageId;
    private long   readAt;

    /**
     * Gets the read message chat number.
     *
     * @return the target chat number.
     */
    public String getChatNumber() {
        return chatNumber;
    }

    /**
     * Gets the read message ID.
     *
     * @return the target message ID.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Gets the read message at.
     *
     * @return the time the message was read at.
     */
    public long getReadAt() {
        return readAt;
    }

    /**
     * Sets the target chat number.
     *
     * @param chatNumber the target chat number.
     */
    public void setChatNumber(String chatNumber) {
        this.chatNumber = chatNumber;
    }

    /**
     * Sets the target message ID.
     *
     * @param messageId the target message ID.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Sets the target message at.
     *
     * @param readAt the target message at.
     */
    public void setReadAt(long readAt) {
        this.readAt = readAt;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject= new JSONObject();
        jsonObject.put("read_at", getReadAt());

        if (getChatNumber() != null) {
            jsonObject.put("chat_number", getChatNumber());
        }

        if (getMessageId() != null) {
            jsonObject.put("message_id", getMessageId());
        }

        return jsonObject.toString();
    }

    @Override
    public void fromJson(String json) throws JSONException {

        JSONObject jsonObject= new JSONObject(json);

        if (jsonObject.has("chat_number")) {
            setChatNumber(jsonObject.getString("chat_number"));
        }

        if (jsonObject.has("message_id")) {
            setMessageId(jsonObject.getString("message_id"));
        }

        if (jsonObject.has("read_at")) {
            setReadAt(jsonObject.getLong("read_at"));
        }
    }

    /**
     * Checks if two objects are the same or not.
     *
     * @param o the other object.
     * @return a flag value that defines if the two
     * objects are the same or not.
     */
    @Override
    public boolean equals(Object o) {
        return o != null                            &&
                o instanceof ReadMessage                &&
                String.valueOf(((ReadMessage)o).getChatNumber()).equals(
                        String.valueOf(getChatNumber())
                )                                       &&
                String.valueOf(((ReadMessage)o).getMessageId()).equals(
                        String.valueOf(getMessageId())
                )                                       &&
                ((ReadMessage)o).getReadAt()
                        ==
                        getReadAt()                          ;
    }

    /**
     * Gets the hash code ID of this insance object.
     *
     * @return the hash code of the instance.
     */
    @Override
    public int hashCode() {
        return String.valueOf(chatNumber).hashCode();
    }
}
