/*
 * Reads and writes two chat preferences, the last chat time and the in-app notification sound
 * switch, in the instabug_chat preferences obtained in init. Until init and after release each
 * getter returns its default (0 or false) and each setter does nothing.
 */
package com.instabug.chat.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.internal.servicelocator.CoreServiceLocator;

/** The chats' settings kept across launches, in the chats' preferences file. */
public class ChatSettings {

    private static final String KEY_LAST_CHAT_TIME = "ibc_last_chat_time";
    private static final String KEY_NOTIFICATION_SOUND = "ibc_in_app_notification_sound";

    /**
     * Shared by every method under the class lock; null until init and after release.
     */
    @Nullable
    private static SharedPreferences preferences;

    public static synchronized void init(Context context) {
        preferences = CoreServiceLocator.getInstabugSharedPreferences(context, "instabug_chat");
    }

    public static synchronized void release() {
        preferences = null;
    }

    /** When (ms) the user last sent a message. */
    public static synchronized long getLastChatTime() {
        return preferences == null ? 0L : preferences.getLong(KEY_LAST_CHAT_TIME, 0L);
    }

    public static synchronized void setLastChatTime(long time) {
        // apply writes asynchronously, so the value reads back at once from memory but may reach
        // disk later.
        if (preferences != null) preferences.edit().putLong(KEY_LAST_CHAT_TIME, time).apply();
    }

    public static synchronized boolean isInAppNotificationSoundEnabled() {
        return preferences != null && preferences.getBoolean(KEY_NOTIFICATION_SOUND, false);
    }

    public static synchronized void setInAppNotificationSoundEnabled(boolean enabled) {
        if (preferences != null) preferences.edit().putBoolean(KEY_NOTIFICATION_SOUND, enabled).apply();
    }
}
