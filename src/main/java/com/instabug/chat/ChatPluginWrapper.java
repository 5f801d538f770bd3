/*
 * Provides static lifecycle and prompt hooks for the chat plugin. wake prepares settings, the
 * cache and synchronization, and release tears them down in roughly the reverse order:
 * synchronization first, then the cache dump, then the settings. getPromptOptions returns a list
 * that may hold one chats-list option, gated on two feature checks and on existing chats.
 * sendPushNotificationToken starts the token upload job only while the stored token is non-empty
 * and not yet marked as sent.
 */
package com.instabug.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.instabug.bug.R;
import com.instabug.bug.invocation.InvocationManager;
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity;
import com.instabug.chat.cache.CacheUtility;
import com.instabug.chat.cache.ChatsCacheManager;
import com.instabug.chat.network.InstabugPushNotificationTokenJob;
import com.instabug.chat.settings.ChatSettings;
import com.instabug.chat.synchronization.SynchronizationManager;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.plugin.PluginPromptOption;

import java.util.ArrayList;

abstract class ChatPluginWrapper {

    /**
     * Settings are initialized before the cache is prepared and old chats are cleaned up, and
     * synchronization starts last.
     */
    static void wake(Context context) {
        ChatSettings.init(context);
        CacheUtility.prepareCache(context);
        CacheUtility.cleanupChats();

        initSynchronization(context);
    }

    private static void initSynchronization(Context context) {
        SynchronizationManager.init(context);
    }

    private static PluginPromptOption getChatsListOption(final Context context) {
        PluginPromptOption option = new PluginPromptOption();

        // These numeric option values are passed through unchanged and are not interpreted here.
        option.setOrder(-1);
        option.setInvocationMode(4);
        option.setInitialScreenshotRequired(false);
        // The unread count is read once, when the option is built, so the badge shows the count at
        // that moment.
        option.setNotificationCount(ChatsCacheManager.getUnreadCount());
        option.setPromptOptionIdentifier(2);
        option.setIcon(R.drawable.ibg_core_ic_talk_to_us);
        option.setOnInvocationListener(new PluginPromptOption.OnInvocationListener() {
            @Override
            public void onInvoke(Uri screenshotUri, String... firstDraftMessages) {
                // The captured context starts the dialog activity, and then the replies screen is
                // shown.
                Intent intent = InstabugDialogActivity.getIntent(context, null, null, null, true);
                context.startActivity(intent);
                RepliesWrapper.show();
            }
        });

        return option;
    }

    /**
     * The result is never null, and it stays empty unless both feature checks pass and chats
     * exist.
     */
    static ArrayList<PluginPromptOption> getPromptOptions(Context context) {
        ArrayList<PluginPromptOption> pluginOptions = new ArrayList<PluginPromptOption>();
        //add chats option
        if (isChatFeatureEnabled() && InstabugCore.isFeatureEnabled("REPLIES")) {
            // With no chats, the option is left out even when both features are enabled.
            if (RepliesWrapper.hasChats()) {
                pluginOptions.add(getChatsListOption(context));
            }
        }

        return pluginOptions;
    }

    static long getLastActivityTime() {
        // The value is read directly from ChatSettings.
        return ChatSettings.getLastChatTime();
    }


    private static boolean isChatFeatureEnabled() {
        // Any state other than ENABLED counts as disabled, so the chats option is hidden.
        return InstabugCore.getFeatureState("IN_APP_MESSAGING") == Feature.State.ENABLED;
    }


    /**
     * Synchronization is released before the cache is dumped and the settings are released.
     */
    static void release() {
        releaseSynchronization();

        CacheUtility.dumpCache();

        ChatSettings.release();
    }

    private static void releaseSynchronization() {
        SynchronizationManager.getInstance().release();
    }


    /**
     * Passing true clears the sent flag first, so the check below treats the current token as
     * unsent and sends it again.
     */
    public static void sendPushNotificationToken(boolean restartPushTokenStatus) {
        // Check if we want to send the push token again
        if (restartPushTokenStatus) {
            //Set Push token to has not sent yet
            InstabugCore.setPushNotificationTokenSent(false);
        }

        // The token is read after the possible flag reset; a null or empty token never starts the
        // job.
        final String currentPushTokenValue = InstabugCore.getPushNotificationToken();
        // check if the token is sent or not
        if (!InstabugCore.isPushNotificationTokenSent() && currentPushTokenValue != null && !currentPushTokenValue.isEmpty())
            if (Instabug.getApplicationContext() != null) {
                // Start job to send push token
                InstabugPushNotificationTokenJob.getInstance().start();
            }
    }

    /**
     * Notify the invocation manager that the invocation options changed
     */
    public static void initDefaultPromptOptionAvailabilityState() {
        InvocationManager.getInstance().notifyInvocationOptionChanged();

    }
}
