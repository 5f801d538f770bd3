package com.instabug.chat;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.instabug.chat.cache.ChatsCacheManager;
import com.instabug.chat.ui.chat.ChatActivity;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;

/** The replies' entry points: whether they work, whether the user has chats, opening a chat. */
public class RepliesWrapper {

    public static boolean isMessagingServiceAvailable() {
        return Instabug.isEnabled() && InstabugCore.getFeatureState("IN_APP_MESSAGING") == Feature.State.ENABLED
                && InstabugCore.isFeatureEnabled("REPLIES");
    }

    public static boolean hasChats() {
        return !ChatsCacheManager.getChats().isEmpty();
    }

    /** Opens the user's latest chat. */
    public static void show() {
        showChat(null);
    }

    /** Opens the chat of the given id (or the latest one when null). */
    public static void showChat(@Nullable String chatId) {
        Context context = Instabug.getApplicationContext();
        if (context == null || !isMessagingServiceAvailable()) return;
        context.startActivity(ChatActivity.getIntent(context, chatId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
