/*
 * Holds survey settings that last only for the current session, such as auto-show, welcome screen,
 * app-live flags, customization, locale code and the show, dismiss and finish callbacks, in one
 * shared in-memory object. Nothing here is persisted. getInstance() builds the object lazily
 * through init(), with every field at its default. release() drops the object, so the next
 * getInstance() starts fresh. The static methods lock on the class, so two threads making the
 * first call still share one instance. The getters and setters take no lock.
 */
package com.instabug.survey.settings;

import com.instabug.survey.callbacks.OnDismissCallback;
import com.instabug.survey.callbacks.OnFinishCallback;
import com.instabug.survey.callbacks.OnShowCallback;

public class PerSessionSettings {
    private static PerSessionSettings perSessionSettings;
    private boolean isSurveysAutoShowing = true;
    private boolean shouldShowSurveysWelcomeScreen = false;
    private String lastFetchedLocaleCode;
    private boolean isLiveApp = false;
    /**
     * Three states: null means no app-store-rating choice has been made, and isAppLive() then
     * falls back to isLiveApp. Because the setter takes a primitive boolean, the field can never
     * go back to null until release().
     */
    private Boolean isAppStoreRatingEnabled = null;
    private boolean isCustomizationEnabled = false;
    /**
     * A one-way flag: only setIsLiveAppRequestedTrue() changes it, and only release() clears it,
     * by replacing the whole object.
     */
    private boolean isLiveAppRequested = false;
    private OnShowCallback onShowCallback;
    private OnDismissCallback onDismissCallback;
    private OnFinishCallback onFinishCallback;

    private StringBuilder methodsLog = new StringBuilder();

    private PerSessionSettings() {
    }

    /**
     * Uses the same class lock as init() and release(), so a release cannot interleave with a lazy
     * creation.
     */
    public synchronized static PerSessionSettings getInstance() {
        if (perSessionSettings == null) {
            init();
        }
        return perSessionSettings;
    }

    static synchronized void init() {
        if (perSessionSettings == null) {
            perSessionSettings = new PerSessionSettings();
        }
    }

    /**
     * Code that still holds the old reference keeps writing to the dropped object, and those
     * values never reach the instance created next.
     */
    public synchronized static void release() {
        perSessionSettings = null;
    }

    public boolean isSurveysAutoShowing() {
        return this.isSurveysAutoShowing;
    }

    public void setSurveysAutoShowing(boolean surveysAutoShowing) {
        this.isSurveysAutoShowing = surveysAutoShowing;
    }

    public boolean shouldShowWelcomeScreen() {
        return shouldShowSurveysWelcomeScreen;
    }

    public void setShouldShowSurveysWelcomeScreen(boolean shouldShowSurveysWelcomeScreen) {
        this.shouldShowSurveysWelcomeScreen = shouldShowSurveysWelcomeScreen;
    }

    public String getLastFetchedLocaleCode() {
        return lastFetchedLocaleCode;
    }

    public void setLastFetchedLocaleCode(String lastFetchedLocaleCode) {
        this.lastFetchedLocaleCode = lastFetchedLocaleCode;
    }

    /**
     * An explicit rating choice always wins over the live flag. For example, with
     * isAppStoreRatingEnabled false and isLiveApp true, the result is false.
     */
    public boolean isAppLive() {
        if (isAppStoreRatingEnabled != null) {
            return isAppStoreRatingEnabled;
        } else {
            return isLiveApp;
        }
    }

    /**
     * Package-private. Callers outside the package set it through SurveysSettings.setIsAppLive().
     */
    void setIsAppLive(boolean liveApp) {
        isLiveApp = liveApp;
    }

    public Boolean isAppStoreRatingEnabled() {
        return isAppStoreRatingEnabled;
    }

    public void setIsAppStoreRatingEnabled(boolean surveyAppStoreRatingEnabled) {
        this.isAppStoreRatingEnabled = surveyAppStoreRatingEnabled;
    }

    /**
     * There is no matching disable, so the flag stays on for the rest of the session.
     */
    public void enableCustomization() {
        isCustomizationEnabled = true;
    }

    public boolean isCustomizationEnabled() {
        return isCustomizationEnabled;
    }

    public boolean isLiveAppRequested() {
        return isLiveAppRequested;
    }

    public void setIsLiveAppRequestedTrue() {
        isLiveAppRequested = true;
    }

    public OnShowCallback getOnShowCallback() {
        return onShowCallback;
    }

    public void setOnShowCallback(OnShowCallback onShowCallback) {
        this.onShowCallback = onShowCallback;
    }

    public OnDismissCallback getOnDismissCallback() {
        return onDismissCallback;
    }

    public void setOnDismissCallback(OnDismissCallback onDismissCallback) {
        this.onDismissCallback = onDismissCallback;
    }

    public OnFinishCallback getOnFinishCallback() {
        return onFinishCallback;
    }

    public void setOnFinishCallback(OnFinishCallback onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }
}
