/*
 * Shows one chat's messages in a plain ListView and marks its non-inbound messages as read while
 * loading them. getIntent puts an optional chat id on the launching intent, and onCreate passes it
 * to readMessages. readMessages picks the chat, flags and queues read receipts, saves the cache
 * and flattens the messages for the adapter. All reading and changing of the chats cache happens
 * while holding the ChatsCacheManager class lock. Image, video and message-action clicks all go
 * through open, which asks any app that handles ACTION_VIEW to show the URL.
 */
package com.instabug.chat.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.instabug.chat.cache.CacheUtility;
import com.instabug.chat.cache.ChatsCacheManager;
import com.instabug.chat.cache.ReadQueueCacheManager;
import com.instabug.chat.model.Chat;
import com.instabug.chat.model.FlatMessage;
import com.instabug.chat.model.Message;
import com.instabug.chat.model.ReadMessage;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/** The chat screen: the messages of one chat (the latest when none is given); showing them reads the team's replies. */
public class ChatActivity extends AppCompatActivity implements MessagesListAdapter.OnMessageItemClickListener {

    private static final String EXTRA_CHAT_ID = "chat_id";

    public static Intent getIntent(Context context, @Nullable String chatId) {
        return new Intent(context, ChatActivity.class).putExtra(EXTRA_CHAT_ID, chatId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setDivider(null);
        setContentView(listView);
        MessagesListAdapter adapter = new MessagesListAdapter(new ArrayList<>(), this, listView, this,
                SettingsManager.getInstance().getIbgTheme());
        // The extra may be absent, so a null id reaches readMessages and selects the last cached
        // chat.
        adapter.setFlatMessageItems(readMessages(getIntent().getStringExtra(EXTRA_CHAT_ID)));
        listView.setAdapter(adapter);
        // Opens the list at its last flattened item rather than at the top.
        listView.setSelection(adapter.getCount() - 1);
    }

    private static List<FlatMessage> readMessages(@Nullable String chatId) {
        synchronized (ChatsCacheManager.class) {
            List<Chat> chats = ChatsCacheManager.getChats();
            // A null id means the last chat in the cache's list. An empty cache, or a getChat that
            // finds nothing, gives an empty message list below.
            Chat chat = chatId != null ? ChatsCacheManager.getChat(chatId) : chats.isEmpty() ? null : chats.get(chats.size() - 1);
            if (chat == null) return new ArrayList<>();
            for (Message message : chat.getMessages()) {
                // Skips inbound and already-read messages, so opening the same chat twice queues
                // no second receipt for a message.
                if (message.isInbound() || message.isRead()) continue;
                message.setRead(true);
                ReadMessage read = new ReadMessage();
                read.setChatNumber(chat.getId());
                read.setMessageId(message.getId());
                // The read time is taken in seconds, not milliseconds.
                read.setReadAt(TimeUtils.currentTimeSeconds());
                ReadQueueCacheManager.add(read);
            }
            // Persists the changed read flags and the queued receipts; it runs even when no
            // message was marked.
            CacheUtility.dumpCache();
            return FlatMessage.flatten(chat.getMessages());
        }
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            // A URL that no app can view raises a RuntimeException such as
            // ActivityNotFoundException; it is only logged, so the click does not crash the
            // screen.
            InstabugSDKLogger.e("IBG-BR", "no app opens " + url + ": " + e.getMessage());
        }
    }

    @Override
    public void onImageAttachmentClicked(String url) {
        open(url);
    }

    @Override
    public void onMessageActionClicked(String url) {
        open(url);
    }

    @Override
    public void onVideoAttachmentClicked(String url) {
        open(url);
    }
}
