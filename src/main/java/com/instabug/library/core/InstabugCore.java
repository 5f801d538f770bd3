/*
 * Gathers the static calls the SDK's parts make into the core: startup, reacting to the SDK being
 * switched on and off, feature availability, theme and locale, and foreground and session queries.
 * Small persisted facts live in the core's shared preferences: the first-seen time, the last SDK
 * state, and the push token with its sent flag. These read as absent when there is no context or
 * no preferences. start runs its steps in a fixed order, so each step finds what the earlier ones
 * set up.
 */
package com.instabug.library.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.plugin.PluginsManager;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.model.common.Session;
import com.instabug.library.model.v3Session.IBGSession;
import com.instabug.library.sessionV3.manager.SessionManager;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.threading.PoolProvider;

import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

/** What the SDK's parts ask of its core. */
public final class InstabugCore {

    private static final String KEY_LAST_SDK_STATE = "last_sdk_state_enabled";
    private static final String KEY_FIRST_SEEN = "first_seen";

    private InstabugCore() {
    }

    /** Builds the core for the app: tracking, the parts' plugins, and the first fetch of features. */
    public static void start(Application application) {
        Context context = application.getApplicationContext();
        SharedPreferences prefs = corePreferences(context);
        // The first-seen time is written only when its key is absent, so later starts keep the
        // first value.
        if (prefs != null && !prefs.contains(KEY_FIRST_SEEN)) {
            prefs.edit().putLong(KEY_FIRST_SEEN, System.currentTimeMillis()).apply();
        }
        saveSdkState(context, true);
        DatabaseManager.init(context);
        // The config cached from the last run is loaded before any plugin starts, so feature
        // checks during start use it instead of the empty config that makes everything available.
        // The fetch at the end replaces it once the backend replies.
        FeaturesManager.getInstance().load(context);
        InstabugInternalTrackingDelegate.getInstance().register(application);
        // The core event subscription is made here, before the fetch below is issued, so a
        // FeaturesFetched event from that fetch finds its subscriber.
        CoreFeaturesStarter.start(application);
        NetworkFeaturesStarter.start();
        PluginsManager.init(context);
        PluginsManager.start(context);
        FeaturesManager.getInstance().fetch(context);
    }

    /**
     * Enabling restarts the plugins and, only if an activity is already started, a core session.
     * Disabling finishes the running session and then stops the plugins. Without a context the
     * state is not saved and the plugins are not restarted.
     */
    public static void onSdkStateChanged(boolean enabled) {
        Context context = Instabug.getApplicationContext();
        if (context != null) saveSdkState(context, enabled);
        if (enabled) {
            if (context != null) {
                PluginsManager.init(context);
                PluginsManager.start(context);
            }
            // Instabug.setEnabled sets its flag before calling here, so CoreSessionManager.start
            // sees the SDK as enabled.
            if (InstabugInternalTrackingDelegate.getInstance().getStartedActivitiesCount() > 0) {
                CoreSessionManager.start();
            }
        } else {
            // The session is finished before the plugins stop, so SessionFinished is posted while
            // they are still started.
            CoreSessionManager.finish();
            PluginsManager.stop();
        }
    }

    @Nullable
    private static SharedPreferences corePreferences(Context context) {
        return CoreServiceLocator.getInstabugSharedPreferences(context, "instabug");
    }

    private static void saveSdkState(Context context, boolean enabled) {
        SharedPreferences prefs = corePreferences(context);
        if (prefs != null) prefs.edit().putBoolean(KEY_LAST_SDK_STATE, enabled).apply();
    }

    /** Whether the SDK was enabled when it last ran (before this start, or now once built). */
    public static boolean isLastSDKStateEnabled(Context context) {
        SharedPreferences prefs = corePreferences(context);
        // Missing preferences, or a state that was never saved, read as false.
        return prefs != null && prefs.getBoolean(KEY_LAST_SDK_STATE, false);
    }

    /** When this app first ran with the SDK, in millis. */
    public static long getFirstSeen() {
        Context context = Instabug.getApplicationContext();
        SharedPreferences prefs = context == null ? null : corePreferences(context);
        // -1 means there is no context, no preferences or no first-seen record.
        return prefs == null ? -1 : prefs.getLong(KEY_FIRST_SEEN, -1);
    }

    public static boolean isFeatureAvailable(String feature) {
        return FeaturesManager.getInstance().isAvailable(feature);
    }

    /**
     * A feature is enabled only if the SDK is built and enabled and the config does not set it to
     * false. Before build, for example, every feature reads DISABLED.
     */
    public static Feature.State getFeatureState(String feature) {
        return Instabug.isEnabled() && isFeatureAvailable(feature) ? Feature.State.ENABLED : Feature.State.DISABLED;
    }

    public static boolean isFeatureEnabled(String feature) {
        return getFeatureState(feature) == Feature.State.ENABLED;
    }

    public static int getPrimaryColor() {
        return SettingsManager.getInstance().getPrimaryColor();
    }

    public static InstabugColorTheme getTheme() {
        return SettingsManager.getInstance().getTheme();
    }

    public static Locale getLocale(@Nullable Context context) {
        // With a context, the first locale of its configuration wins over the JVM default.
        if (context != null) return context.getResources().getConfiguration().getLocales().get(0);
        return Locale.getDefault();
    }

    public static void reportError(Throwable throwable, String message) {
        IBGDiagnostics.reportNonFatal(throwable, message);
    }

    public static void doOnBackground(Runnable runnable) {
        PoolProvider.postIOTask(runnable);
    }

    @Nullable
    public static Activity getTargetActivity() {
        return InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();
    }

    public static int getStartedActivitiesCount() {
        return InstabugInternalTrackingDelegate.getInstance().getStartedActivitiesCount();
    }

    /**
     * Foreground means at least one activity is started, as counted by the tracking delegate.
     */
    public static boolean isAppOnForeground() {
        return getStartedActivitiesCount() > 0;
    }

    @Nullable
    public static Session getRunningSession() {
        return CoreSessionManager.getRunningSession();
    }

    /** The running V3 session, if any. */
    @Nullable
    public static IBGSession getRunningV3Session() {
        return SessionManager.getCurrentSession();
    }

    /** A part tells which finished sessions have their data ready: those are sent now. */
    public static void notifyV3SessionDataReadiness(Function1<List<String>, List<String>> filter) {
        SessionManager.notifyDataReadiness(filter);
    }

    /** The files the app added to be sent with every report, by uri with their names. */
    public static java.util.Map<android.net.Uri, String> getExtraAttachmentFiles() {
        return Instabug.getExtraAttachmentFiles();
    }

    /** Shows the "powered by" footer in the view unless the app is white-labelled. */
    public static void handlePbiFooter(View root) {
        View footer = root.findViewById(com.instabug.library.R.id.instabug_pbi_footer);
        // The footer is hidden only when white labeling is enabled. Because that check goes
        // through getFeatureState, the footer shows while the SDK is off.
        if (footer != null) footer.setVisibility(isFeatureEnabled("WHITE_LABELING") ? View.GONE : View.VISIBLE);
    }

    /** Colours the "powered by" footer for the theme: the dark colour under the dark theme. */
    public static void handlePbiFooterThemeColor(View root, int darkColorRes, int lightColorRes) {
        View footer = root.findViewById(com.instabug.library.R.id.instabug_pbi_footer);
        if (footer instanceof TextView) {
            // Both arguments are colour resource ids, resolved through the view's context.
            int color = getTheme() == InstabugColorTheme.InstabugColorThemeDark ? darkColorRes : lightColorRes;
            ((TextView) footer).setTextColor(root.getContext().getColor(color));
        }
    }

    /** The app's push notification token, as the app last gave it. */
    @Nullable
    public static String getPushNotificationToken() {
        Context context = Instabug.getApplicationContext();
        SharedPreferences prefs = context == null ? null : corePreferences(context);
        return prefs == null ? null : prefs.getString("ib_push_notification_token", null);
    }

    public static void setPushNotificationToken(@Nullable String token) {
        Context context = Instabug.getApplicationContext();
        SharedPreferences prefs = context == null ? null : corePreferences(context);
        // A null token is always written; a non-null token is written only when it differs from
        // the stored one. Each write clears the sent flag, so an unchanged token keeps its sent
        // state.
        if (prefs != null && (token == null || !token.equals(getPushNotificationToken()))) {
            prefs.edit().putString("ib_push_notification_token", token).putBoolean("ib_is_push_notification_token_sent", false).apply();
        }
    }

    public static boolean isPushNotificationTokenSent() {
        Context context = Instabug.getApplicationContext();
        SharedPreferences prefs = context == null ? null : corePreferences(context);
        return prefs != null && prefs.getBoolean("ib_is_push_notification_token_sent", false);
    }

    public static void setPushNotificationTokenSent(boolean sent) {
        Context context = Instabug.getApplicationContext();
        SharedPreferences prefs = context == null ? null : corePreferences(context);
        if (prefs != null) prefs.edit().putBoolean("ib_is_push_notification_token_sent", sent).apply();
    }

    /** One of the SDK's own screens is shown: nothing else of the SDK opens over it. */
    public static boolean isForegroundBusy() {
        // Busy means the tracked current activity is one of the SDK's own, marked by
        // _InstabugActivity. With no current activity, the foreground is not busy.
        return getTargetActivity() instanceof com.instabug.library._InstabugActivity;
    }

    public static boolean isForegroundNotBusy() {
        return !isForegroundBusy();
    }
}
