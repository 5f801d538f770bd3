/*
 * Builds the JSON bodies of the chats' three POST requests and runs each through post, which waits
 * on the calling thread for the network manager's answer. post turns every outcome into a parsed
 * JSON object or a thrown Exception, so callers only handle exceptions; sync returns the object
 * whole, while triggerChat and sendMessage pull one string out of it.
 */
package com.instabug.chat.network.service;

import com.instabug.chat.model.Chat;
import com.instabug.chat.model.Message;
import com.instabug.chat.model.ReadMessage;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The chats' requests, run on the caller's thread: each returns the response's JSON or throws.
 */
public class ChatsService {

    private final NetworkManager networkManager = new NetworkManager();

    /** POST /chats/sync: tells the newest message we hold and the read ones; answers {"ttl", "chats":[{"id","messages"}]}. */
    public JSONObject sync(long lastMessageMessagedAt, int messagesCount, List<ReadMessage> readMessages) throws Exception {
        JSONArray read = new JSONArray();
        for (ReadMessage readMessage : readMessages) read.put(new JSONObject(readMessage.toJson()));
        JSONObject body = new JSONObject().put("last_message_messaged_at", lastMessageMessagedAt)
                .put("messages_count", messagesCount).put("read_messages", read);
        return post("/chats/sync", body);
    }

    /** POST /chats: creates the chat of an offline first message; answers {"chat_number"}. */
    public String triggerChat(Chat chat) throws Exception {
        return post("/chats", new JSONObject().put("title", "Chat")).getString("chat_number");
    }

    /** POST /chats/:chat_number/messages; answers {"message_id"}. */
    public String sendMessage(String chatId, Message message) throws Exception {
        JSONObject body = new JSONObject().put("message", new JSONObject()
                .put("body", message.getBody()).put("messaged_at", message.getMessagedAt()));
        return post("/chats/" + chatId + "/messages", body).getString("message_id");
    }

    private JSONObject post(String endpoint, JSONObject body) throws Exception {
        Request request = new Request.Builder().method("POST").endpoint(endpoint).setRequestBodyJsonObject(body).build();
        // A one-slot array lets the anonymous callbacks hand their result out, since locals they
        // capture must be effectively final.
        final Object[] outcome = new Object[1];
        // outcome is read right after this call, so the result relies on the callbacks having run
        // before it returns.
        networkManager.doRequestOnSameThread(1, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse response) {
                outcome[0] = response;
            }

            @Override
            public void onFailed(Throwable error) {
                outcome[0] = error;
            }
        });
        // A Throwable that is an Exception is rethrown as it is; anything else, including no
        // callback at all (null), becomes a new Exception naming the endpoint.
        if (outcome[0] instanceof Exception) throw (Exception) outcome[0];
        if (!(outcome[0] instanceof RequestResponse)) throw new Exception(endpoint + " failed: " + outcome[0]);
        RequestResponse response = (RequestResponse) outcome[0];
        // Integer division keeps only the status class: 201 / 100 is 2 and passes, 404 / 100 is 4
        // and throws.
        if (response.getResponseCode() / 100 != 2) throw new Exception(endpoint + " got response code " + response.getResponseCode());
        Object responseBody = response.getResponseBody();
        try {
            // A null or empty body yields an empty object, on which getString in triggerChat and
            // sendMessage throws a JSONException.
            return responseBody == null || responseBody.toString().isEmpty() ? new JSONObject() : new JSONObject(responseBody.toString());
        } catch (JSONException e) {
            throw new Exception(endpoint + " answered no JSON", e);
        }
    }
}
