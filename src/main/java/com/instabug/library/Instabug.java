package com.instabug.library;

import com.instabug.library.internal.contentprovider.InstabugApplicationProvider;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator;
import com.instabug.library.featuresflags.model.IBGFeatureFlag;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.networkDiagnostics.model.NetworkDiagnosticsCallback;
import com.instabug.library.sessioncontroller.ManualSessionApi;
import com.instabug.library.user.handlepushtoken.PushTokenSender;
import com.instabug.library.util.threading.PoolProvider;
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
        com.instabug.library.core.eventbus.InstabugStateEventBus.getInstance().post(enabled ? InstabugState.ENABLED : InstabugState.DISABLED);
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

    /** Adds (or replaces, by key) feature flags that go with the reports; trimmed, keys and values up to 70 characters. */
    public static void addFeatureFlags(@NonNull List<IBGFeatureFlag> featureFlags) {
        if (!isEnabled()) return;
        FeaturesFlagServiceLocator.getFeatureFlagsManager().addFeatureFlags(featureFlags.toArray(new IBGFeatureFlag[0]));
        // APM keeps the app's flags as the experiments of its running session
        com.instabug.library.model.common.Session apmSession = com.instabug.apm.di.ServiceLocator.getSessionHandler().getCurrentSession();
        com.instabug.apm.handler.experiment.ExperimentHandler experiments = com.instabug.apm.di.ServiceLocator.getExperimentHandler();
        if (apmSession != null && experiments != null) experiments.storeExperimentsAsync(apmSession.getId());
    }

    public static void removeFeatureFlags(@NonNull List<String> featureFlagKeys) {
        if (!isEnabled()) return;
        FeaturesFlagServiceLocator.getFeatureFlagsManager().removeFeatureFlags(featureFlagKeys.toArray(new String[0]));
    }

    public static void removeAllFeatureFlags() {
        if (!isEnabled()) return;
        FeaturesFlagServiceLocator.getFeatureFlagsManager().clearFeatureFlags();
    }

    /** Hands the callback the day's date and request counts (on the main thread) when at least 70% of the SDK's requests failed. */
    public static void setNetworkDiagnosticsCallback(@NonNull NetworkDiagnosticsCallback callback) {
        CoreServiceLocator.getNetworkDiagnosticsManager().deliverDiagnostics(callback);
    }

    /** Starts a session, when the backend's config gives the app the control of its sessions. */
    public static void startSession() {
        if (isEnabled()) ManualSessionApi.start();
    }

    public static void endSession() {
        if (isEnabled()) ManualSessionApi.end();
    }

    /** Sends the app's push notification token to the backend. */
    public static void setPushNotificationToken(@NonNull String token) {
        if (!isEnabled()) return;
        InstabugCore.setPushNotificationToken(token);
        PoolProvider.postIOTask(() -> new PushTokenSender().sendPushToken(token, () -> InstabugCore.setPushNotificationTokenSent(true)));
    }
}
