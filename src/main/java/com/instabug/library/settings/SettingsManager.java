package com.instabug.library.settings;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Nullable;

import com.instabug.library.InstabugColorTheme;
import com.instabug.library.model.IBGTheme;

/** The SDK's settings, as the app set them when it built the SDK and since. */
public class SettingsManager {

    /** The platform the SDK runs under when no cross-platform wrapper says otherwise: native Android. */
    public static final int PLATFORM_ANDROID = 2;

    private static SettingsManager instance;

    @Nullable
    private String appToken;
    private int primaryColor = Color.parseColor("#1D82DC");
    private InstabugColorTheme theme = InstabugColorTheme.InstabugColorThemeLight;
    @Nullable
    private IBGTheme ibgTheme;
    private boolean autoShowOnboarding = true;
    private boolean crashedSession;
    private boolean autoScreenRecordingEnabled;
    private int currentPlatform = PLATFORM_ANDROID;

    public static synchronized SettingsManager getInstance() {
        if (instance == null) instance = new SettingsManager();
        return instance;
    }

    @Nullable
    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(@Nullable String appToken) {
        this.appToken = appToken;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public InstabugColorTheme getTheme() {
        return theme;
    }

    public void setTheme(InstabugColorTheme theme) {
        this.theme = theme;
    }

    @Nullable
    public IBGTheme getIbgTheme() {
        return ibgTheme;
    }

    public void setIbgTheme(@Nullable IBGTheme ibgTheme) {
        this.ibgTheme = ibgTheme;
    }

    public boolean shouldAutoShowOnboarding() {
        return autoShowOnboarding;
    }

    public void setShouldAutoShowOnboarding(boolean autoShowOnboarding) {
        this.autoShowOnboarding = autoShowOnboarding;
    }

    public boolean isCrashedSession() {
        return crashedSession;
    }

    public void setCrashedSession(boolean crashedSession) {
        this.crashedSession = crashedSession;
    }

    public boolean isAutoScreenRecordingEnabled() {
        return autoScreenRecordingEnabled;
    }

    public void setAutoScreenRecordingEnabled(boolean autoScreenRecordingEnabled) {
        this.autoScreenRecordingEnabled = autoScreenRecordingEnabled;
    }

    public int getCurrentPlatform() {
        return currentPlatform;
    }

    public void setCurrentPlatform(int currentPlatform) {
        this.currentPlatform = currentPlatform;
    }

    /** The platform, readable before the SDK is built. */
    public int getEarlyCurrentPlatform(@Nullable Context context) {
        return currentPlatform;
    }

    @Nullable
    private com.instabug.library.model.Report.OnReportCreatedListener onReportCreatedListener;

    @Nullable
    public com.instabug.library.model.Report.OnReportCreatedListener getOnReportCreatedListener() {
        return onReportCreatedListener;
    }

    public void setOnReportCreatedListener(@Nullable com.instabug.library.model.Report.OnReportCreatedListener listener) {
        onReportCreatedListener = listener;
    }

    /** The app token, readable before the SDK is built: the one set by this run's build so far. */
    @Nullable
    public String getEarlyAppToken() {
        return appToken;
    }

    private final com.instabug.library.InstabugCustomTextPlaceHolder customPlaceHolders = new com.instabug.library.InstabugCustomTextPlaceHolder();

    /** The texts the app set in place of the SDK's own. */
    public com.instabug.library.InstabugCustomTextPlaceHolder getCustomPlaceHolders() {
        return customPlaceHolders;
    }

    @Nullable
    private com.instabug.library.ReproConfigurations reproConfigurations;

    @Nullable
    public com.instabug.library.ReproConfigurations getReproConfigurations() {
        return reproConfigurations;
    }

    public void setReproConfigurations(@Nullable com.instabug.library.ReproConfigurations reproConfigurations) {
        this.reproConfigurations = reproConfigurations;
    }
}
