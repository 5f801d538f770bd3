/*
 * A static facade that splits survey settings between two stores. Values that must outlive the
 * session, such as country code, fetch times and the migration flag, go to
 * PersistableSettings.getInstance(). Each of those calls is guarded: when that store is null,
 * getters return null, -1 or false and setters do nothing. Session values and callbacks go to
 * PerSessionSettings.getInstance(), which creates its object on demand and needs no guard. Some
 * answers combine sources: isAppLive() needs two per-session flags, and isCustomizationEnabled()
 * also needs an InstabugCore feature flag. The class is abstract and has only static members.
 */
package com.instabug.survey.settings;

import com.instabug.library.core.InstabugCore;
import com.instabug.survey.callbacks.OnDismissCallback;
import com.instabug.survey.callbacks.OnFinishCallback;
import com.instabug.survey.callbacks.OnShowCallback;

import java.util.concurrent.TimeUnit;

public abstract class SurveysSettings {

    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    public static final long DEFAULT_COUNTRY_RESOLVER_INTERVAL = TimeUnit.DAYS.toMillis(7);

    public static String getCountryInfo() {
        if (PersistableSettings.getInstance() == null) return null;

        return PersistableSettings.getInstance().getCountryCode();
    }

    public static void setCountryInfo(String countryCode) {
        if (PersistableSettings.getInstance() == null) return;

        PersistableSettings.getInstance().setCountryCode(countryCode);
    }

    public static long getCountyInfoLastFetch() {
        // -1 means the persistent store is absent, so it cannot be mistaken for a stored
        // timestamp. The method name spells "County" as it stands.
        if (PersistableSettings.getInstance() == null) return -1;

        return PersistableSettings.getInstance().getCountryCodeLastFetch();
    }

    public static void setCountryInfoLastFetch(long cacheLife) {
        if (PersistableSettings.getInstance() == null) return;

        PersistableSettings.getInstance().setCountryCodeLastFetch(cacheLife);
    }

    public static boolean isSurveysAutoShowing() {
        return PerSessionSettings.getInstance().isSurveysAutoShowing();
    }

    public static void setSurveysAutoShowing(boolean autoShowingSurveys) {
        PerSessionSettings.getInstance().setSurveysAutoShowing(autoShowingSurveys);
    }

    public static Boolean shouldShowSurveysWelcomeScreen() {
        return PerSessionSettings.getInstance().shouldShowWelcomeScreen();
    }

    public static void setShouldShowSurveysWelcomeScreen(boolean shouldShowSurveysWelcomeScreen) {
        PerSessionSettings.getInstance().setShouldShowSurveysWelcomeScreen(shouldShowSurveysWelcomeScreen);
    }

    public static void setLastFetchedAt(long lastFetchedAt) {
        if (PersistableSettings.getInstance() == null) return;

        PersistableSettings.getInstance().setLastFetchedAt(lastFetchedAt);
    }

    public static long getLastFetchedAt() {
        if (PersistableSettings.getInstance() == null) return -1;

        return PersistableSettings.getInstance().getLastFetchedAt();
    }

    public static boolean hasBeenMigrated() {
        if (PersistableSettings.getInstance() == null) return false;

        return PersistableSettings.getInstance().hasBeenMigrated();
    }

    public static void markSurveysFilesMigrated() {
        if (PersistableSettings.getInstance() == null) return;

        PersistableSettings.getInstance().markSurveysFilesMigrated();
    }

    /**
     * The value lives in the per-session store, yet it is read only when the persistent store
     * exists. Otherwise the result is null.
     */
    public static String getLastFetchedLocaleCode() {
        if (PersistableSettings.getInstance() == null) return null;

        return PerSessionSettings.getInstance().getLastFetchedLocaleCode();
    }

    public static void setLastFetchedLocaleCode(String lastFetchedLocaleCode) {
        // The same guard applies here: without the persistent store, the locale code is not
        // recorded at all.
        if (PersistableSettings.getInstance() == null) return;

        PerSessionSettings.getInstance().setLastFetchedLocaleCode(lastFetchedLocaleCode);
    }

    public static boolean isAppLive() {
        // Both conditions are required. For example, if app-store rating is enabled but
        // setIsLiveAppRequestedTrue() was never called this session, the result is false.
        return PerSessionSettings.getInstance().isAppLive() && PerSessionSettings.getInstance().isLiveAppRequested();
    }

    public static void setIsAppLive(boolean isAppLive) {
        PerSessionSettings.getInstance().setIsAppLive(isAppLive);
    }

    public static Boolean isAppStoreRatingEnabled() {
        return PerSessionSettings.getInstance().isAppStoreRatingEnabled();
    }

    /**
     * Once set, this choice overrides whatever setIsAppLive() stored, for the rest of the session.
     */
    public static void setIsAppStoreRatingEnabled(boolean isAppStoreRatingEnabled) {
        PerSessionSettings.getInstance().setIsAppStoreRatingEnabled(isAppStoreRatingEnabled);
    }

    public static void enableCustomization(){
        PerSessionSettings.getInstance().enableCustomization();
    }

    public static boolean isCustomizationEnabled(){
        // Customization must be enabled for this session and the named feature must be available
        // from InstabugCore. If either is false, the result is false.
        return PerSessionSettings.getInstance().isCustomizationEnabled() && InstabugCore.isFeatureAvailable("VZ_MESSAGES_CUSTOM_APPRATING_UI");
    }

    public static void setIsLiveAppRequestedTrue() {
        PerSessionSettings.getInstance().setIsLiveAppRequestedTrue();
    }

    /**
     * First-seen time comes from InstabugCore, not from either settings store.
     */
    public static long getFirstSeen() {
        return InstabugCore.getFirstSeen();
    }

    public static int getSurveysReshowSessionCount() {
        // A fixed count of 4 that no setter can change.
        return 4;
    }

    public static OnShowCallback getOnShowCallback() {
        return PerSessionSettings.getInstance().getOnShowCallback();
    }

    /**
     * Callbacks are kept only per session, so release() on PerSessionSettings drops them and they
     * must be set again.
     */
    public static void setOnShowCallback(OnShowCallback onShowCallback) {
        PerSessionSettings.getInstance().setOnShowCallback(onShowCallback);
    }

    public static OnDismissCallback getOnDismissCallback() {
        return PerSessionSettings.getInstance().getOnDismissCallback();
    }

    public static void setOnDismissCallback(OnDismissCallback onDismissCallback) {
        PerSessionSettings.getInstance().setOnDismissCallback(onDismissCallback);
    }

    public static OnFinishCallback getOnFinishCallback() {
        return PerSessionSettings.getInstance().getOnFinishCallback();
    }

    public static void setOnFinishCallback(OnFinishCallback onFinishCallback) {
        PerSessionSettings.getInstance().setOnFinishCallback(onFinishCallback);
    }

}
