package com.instabug.library;

import com.instabug.library.internal.contentprovider.InstabugApplicationProvider;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.settings.SettingsManager;

/**
 * The SDK's entry: an app builds it once, from its Application, with its app token:
 * {@code new Instabug.Builder(application, "app-token").build();}
 */
public final class Instabug {

    @Nullable
    private static volatile Context applicationContext;
    private static volatile boolean built;
    private static volatile boolean enabled;

    private Instabug() {
    }

    @Nullable
    public static Context getApplicationContext() {
        return applicationContext != null ? applicationContext : InstabugApplicationProvider.getApplicationContext();
    }

    public static boolean isBuilt() {
        return built;
    }

    public static boolean isEnabled() {
        return built && enabled;
    }

    public static InstabugColorTheme getTheme() {
        return SettingsManager.getInstance().getTheme();
    }

    /** Turns the SDK off (its parts stop) or on again. */
    public static void setEnabled(boolean enabled) {
        if (!built || Instabug.enabled == enabled) return;
        Instabug.enabled = enabled;
        InstabugCore.onSdkStateChanged(enabled);
    }

    public static final class Builder {
        private final Application application;
        private final String appToken;

        public Builder(@NonNull Application application, @NonNull String appToken) {
            this.application = application;
            this.appToken = appToken;
        }

        public void build() {
            synchronized (Instabug.class) {
                if (built) return;
                applicationContext = application.getApplicationContext();
                SettingsManager.getInstance().setAppToken(appToken);
                enabled = true;
                InstabugCore.start(application);
                built = true;
            }
        }
    }

    private static final java.util.Map<android.net.Uri, String> extraAttachmentFiles = new java.util.LinkedHashMap<>();

    /** Adds a file sent with every report, under the given name. */
    public static void addFileAttachment(android.net.Uri fileUri, String fileNameWithExtension) {
        synchronized (extraAttachmentFiles) {
            extraAttachmentFiles.put(fileUri, fileNameWithExtension);
        }
    }

    public static java.util.Map<android.net.Uri, String> getExtraAttachmentFiles() {
        synchronized (extraAttachmentFiles) {
            return new java.util.LinkedHashMap<>(extraAttachmentFiles);
        }
    }
}
