package com.instabug.library.util;

import android.content.Context;

import androidx.annotation.Nullable;

/** Reads facts about the device and the app. */
public final class DeviceStateProvider {
    private DeviceStateProvider() {
    }

    /** The app's version name with its code, e.g. "1.2 (12)"; "unknown" when it can't be read. */
    public static String getAppVersion(@Nullable Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
