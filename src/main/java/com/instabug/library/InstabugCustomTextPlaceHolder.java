package com.instabug.library;

import androidx.annotation.Nullable;

import java.util.EnumMap;

/** Texts the app puts in place of the SDK's own, by key. */
public class InstabugCustomTextPlaceHolder {

    public enum Key {
        SURVEYS_WELCOME_SCREEN_TITLE, SURVEYS_WELCOME_SCREEN_SUBTITLE, SURVEYS_WELCOME_SCREEN_BUTTON,
        COMMENT_FIELD_HINT_FOR_FRUSTRATING_EXPERIENCE, FRUSTRATING_EXPERIENCE_TITLE, INVOCATION_HEADER
    }

    private final EnumMap<Key, String> placeHolders = new EnumMap<>(Key.class);

    public void set(Key key, String value) {
        placeHolders.put(key, value);
    }

    @Nullable
    public String get(Key key) {
        return placeHolders.get(key);
    }
}
