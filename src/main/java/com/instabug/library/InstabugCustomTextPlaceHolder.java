/*
 * Holds texts an app supplies in place of the SDK's own strings, one per key. A key that was never
 * set reads as null, and setting a key again replaces its earlier text.
 */
package com.instabug.library;

import androidx.annotation.Nullable;

import java.util.EnumMap;

/** Texts the app puts in place of the SDK's own, by key. */
public class InstabugCustomTextPlaceHolder {

    public enum Key {
        SURVEYS_WELCOME_SCREEN_TITLE, SURVEYS_WELCOME_SCREEN_SUBTITLE, SURVEYS_WELCOME_SCREEN_BUTTON,
        COMMENT_FIELD_HINT_FOR_FRUSTRATING_EXPERIENCE, FRUSTRATING_EXPERIENCE_TITLE, INVOCATION_HEADER,
        REPLIES_NOTIFICATION_REPLY_BUTTON, REPLIES_NOTIFICATION_DISMISS_BUTTON,
        BETA_WELCOME_MESSAGE_WELCOME_STEP_TITLE, BETA_WELCOME_MESSAGE_WELCOME_STEP_CONTENT,
        BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_TITLE, BETA_WELCOME_MESSAGE_HOW_TO_REPORT_STEP_CONTENT,
        BETA_WELCOME_MESSAGE_FINISH_STEP_TITLE, BETA_WELCOME_MESSAGE_FINISH_STEP_CONTENT,
        LIVE_WELCOME_MESSAGE_TITLE, LIVE_WELCOME_MESSAGE_CONTENT
    }

    /**
     * EnumMap keeps one entry per key in the keys' declared order. It is not synchronized, so set
     * and get from several threads need locking by the caller.
     */
    private final EnumMap<Key, String> placeHolders = new EnumMap<>(Key.class);

    public void set(Key key, String value) {
        placeHolders.put(key, value);
    }

    @Nullable
    public String get(Key key) {
        return placeHolders.get(key);
    }
}
