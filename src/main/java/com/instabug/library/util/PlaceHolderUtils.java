package com.instabug.library.util;

import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.settings.SettingsManager;

public final class PlaceHolderUtils {

    private PlaceHolderUtils() {
    }

    /** The app's text for the key, or the SDK's own when the app set none. */
    public static String getPlaceHolder(InstabugCustomTextPlaceHolder.Key key, String defaultValue) {
        String custom = SettingsManager.getInstance().getCustomPlaceHolders().get(key);
        return custom == null || custom.trim().isEmpty() ? defaultValue : custom;
    }
}
