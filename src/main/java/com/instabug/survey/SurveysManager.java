/*
 * Singleton that holds the survey list in memory, loaded from preferences on first use and written
 * back after each change. On a session start it counts sessions for dismissed surveys, resolves
 * the country when due, and fetches surveys for the locale. A fetched list replaces the kept one
 * but carries over each matching survey's past interaction; pending responses are then sent and
 * the first eligible survey is scheduled to show. Show, submit and dismiss record the event, keep
 * it and call the app's callback, and submit and dismiss also send the response.
 */
package com.instabug.survey;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.TimeUtils;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.survey.callbacks.OnDismissCallback;
import com.instabug.survey.callbacks.OnFinishCallback;
import com.instabug.survey.callbacks.OnShowCallback;
import com.instabug.survey.common.models.SyncingStatus;
import com.instabug.survey.di.ServiceLocator;
import com.instabug.survey.models.Survey;
import com.instabug.survey.network.service.SurveysService;
import com.instabug.survey.preferences.PreferencesKt;
import com.instabug.survey.settings.SurveysSettings;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.utils.SurveysUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the fetched surveys (in the surveys' preferences file, with what the user did with each),
 * fetches them on each session, shows the first one whose targeting and frequency allow it, and
 * sends the responses.
 */
public class SurveysManager {

    private static final String TAG = "IBG-Surveys";
    private static final String KEY_SURVEYS = "surveys";
    @Nullable
    private static SurveysManager instance;

    private final List<Survey> surveys = new ArrayList<>();

    private SurveysManager() {
        // When preferences are unavailable or hold no surveys, the list starts empty.
        String json = PreferencesKt.getSurveysPreferences() == null ? null : PreferencesKt.getSurveysPreferences().getString(KEY_SURVEYS, null);
        if (json == null) return;
        try {
            // The kept string is a bare array, so it is wrapped under the same key that
            // Survey.fromJson reads in a fetch response. On a parse error nothing is added.
            surveys.addAll(Survey.fromJson(new JSONObject().put(KEY_SURVEYS, new JSONArray(json))));
        } catch (JSONException e) {
            InstabugSDKLogger.e(TAG, "Couldn't read the kept surveys", e);
        }
    }

    public static synchronized SurveysManager getInstance() {
        if (instance == null) instance = new SurveysManager();
        return instance;
    }

    public synchronized List<Survey> getSurveys() {
        // Returns a copy so callers can iterate while a fetch replaces the list.
        return new ArrayList<>(surveys);
    }

    /** On a session: counts it for dismissed surveys, resolves the country when due and fetches. */
    void onSessionStarted(Context context) {
        // Nothing happens, not even the session count, unless surveys are enabled as a feature and
        // available in the configuration.
        if (!InstabugCore.isFeatureEnabled("SURVEYS") || !ServiceLocator.getConfigurationsProvider().isSurveysAvailable()) {
            return;
        }
        synchronized (this) {
            for (Survey survey : surveys) {
                // Only surveys whose last event was a dismissal get a session counted, and the
                // counts are saved at once.
                if (survey.isLastEventDismiss()) survey.incrementSessionCount();
            }
            save();
        }
        // The country is re-resolved once the interval has passed since the last success. The time
        // is stamped only in onSucceeded, so a failure retries on the next session.
        if (TimeUtils.currentTimeMillis() - SurveysSettings.getCountyInfoLastFetch() >= SurveysSettings.DEFAULT_COUNTRY_RESOLVER_INTERVAL) {
            resolveCountry();
        }
        // Locale.toString gives forms like en_US; the same string is kept as the last fetched
        // locale on success.
        fetch(InstabugCore.getLocale(context).toString());
    }

    private void resolveCountry() {
        SurveysService.getInstance().resolveCountryInfo(new Request.Callbacks<JSONObject, Throwable>() {
            @Override
            public void onSucceeded(JSONObject response) {
                // optString gives the null fallback when country_code is missing. The old country
                // is then kept, but the fetch time is still stamped.
                String country = response.optString("country_code", null);
                if (country != null) SurveysSettings.setCountryInfo(country);
                SurveysSettings.setCountryInfoLastFetch(TimeUtils.currentTimeMillis());
            }

            @Override
            public void onFailed(Throwable error) {
                InstabugSDKLogger.e(TAG, "Resolving the country failed: " + error.getMessage());
            }
        });
    }

    private void fetch(final String locale) {
        SurveysService.getInstance().fetchSurveys(locale, new Request.Callbacks<JSONObject, Throwable>() {
            @Override
            public void onSucceeded(JSONObject response) {
                try {
                    // The time and locale are stamped only after the list was read and applied; on
                    // a JSON error neither changes.
                    onSurveysFetched(Survey.fromJson(response));
                    SurveysSettings.setLastFetchedAt(TimeUtils.currentTimeMillis());
                    SurveysSettings.setLastFetchedLocaleCode(locale);
                } catch (JSONException e) {
                    InstabugSDKLogger.e(TAG, "Fetched surveys couldn't be read", e);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                InstabugSDKLogger.e(TAG, "Fetching surveys failed: " + error.getMessage());
            }
        });
    }

    @VisibleForTesting
    void onSurveysFetched(List<Survey> fetched) {
        synchronized (this) {
            // Each fetched survey takes the interaction recorded on this device from a kept survey
            // with the same id. Kept surveys missing from the response are dropped by the clear
            // below.
            for (Survey survey : fetched) {
                Survey kept = find(survey.getId());
                if (kept != null) survey.restoreInteraction(kept);
            }
            surveys.clear();
            surveys.addAll(fetched);
            save();
        }
        // Runs outside the lock; getSurveys and getSurveyToShow take it themselves.
        sendPendingResponses();
        showNextSurvey();
    }

    /** The first survey allowed to show now on a session start (not waiting for a user event). */
    @Nullable
    public synchronized Survey getSurveyToShow() {
        for (Survey survey : surveys) {
            // Skips surveys triggered by a user event, surveys without questions and those
            // SurveysUtils.shouldShow rejects; among the rest, list order decides.
            if (survey.getTarget().getTrigger().getUserEvent() == null && !survey.getQuestions().isEmpty()
                    && SurveysUtils.shouldShow(survey)) {
                return survey;
            }
        }
        return null;
    }

    private void showNextSurvey() {
        final Survey survey = getSurveyToShow();
        // Nothing is scheduled when auto showing is off.
        if (survey == null || !SurveysSettings.isSurveysAutoShowing()) return;
        // after is in seconds, so an after of 5 waits 5000 ms on the main handler. The inner post
        // then runs inline because it is already on the main thread.
        PoolProvider.postDelayedTask(() -> PoolProvider.postMainThreadTask(() -> show(survey)),
                survey.getTarget().getTrigger().getAfter() * 1000L);
    }

    private void show(Survey survey) {
        Context context = Instabug.getApplicationContext();
        // Checked again when the delay ends: no survey shows while the app is in the background or
        // while a survey screen is already on top.
        if (context == null || !InstabugCore.isAppOnForeground() || InstabugCore.getTargetActivity() instanceof SurveyActivity) return;
        // NEW_TASK is needed because an application context, not an activity, starts the screen.
        context.startActivity(SurveyActivity.newIntent(context, survey).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onSurveyShown(Survey survey) {
        survey.addShowEvent();
        // The show event is kept before the app's callback runs.
        update(survey);
        OnShowCallback callback = SurveysSettings.getOnShowCallback();
        if (callback != null) callback.onShow();
    }

    public void submit(Survey survey) {
        survey.setSubmitted();
        update(survey);
        OnFinishCallback callback = SurveysSettings.getOnFinishCallback();
        if (callback != null) callback.onFinish();
        // Sent right after being kept. A failed send leaves the state as it was, and after the
        // next fetch any survey still READY_TO_SEND is sent again.
        send(survey);
    }

    public void dismiss(Survey survey) {
        survey.setDismissed();
        update(survey);
        OnDismissCallback callback = SurveysSettings.getOnDismissCallback();
        if (callback != null) callback.onDismiss();
        // Dismissals are sent to the backend just like submissions.
        send(survey);
    }

    private void sendPendingResponses() {
        // Iterates a copy, since send's success callback calls update, which changes the list.
        for (Survey survey : getSurveys()) {
            if (survey.getSurveyState() == SyncingStatus.READY_TO_SEND) send(survey);
        }
    }

    private void send(final Survey survey) {
        Context context = Instabug.getApplicationContext();
        // Without an application context nothing is sent and the survey keeps its state.
        if (context == null) return;
        try {
            SurveysService.getInstance().submittingSurvey(context, survey, new Request.Callbacks<Boolean, Throwable>() {
                @Override
                public void onSucceeded(Boolean sent) {
                    // Marked synced only on success and then kept, so sendPendingResponses does
                    // not send it again.
                    survey.setSurveyState(SyncingStatus.SYNCED);
                    update(survey);
                }

                @Override
                public void onFailed(Throwable error) {
                    InstabugSDKLogger.e(TAG, "Sending survey " + survey.getId() + " failed: " + error.getMessage());
                }
            });
        } catch (JSONException e) {
            InstabugSDKLogger.e(TAG, "Survey response couldn't be built", e);
        }
    }

    @Nullable
    private Survey find(long id) {
        for (Survey survey : surveys) {
            if (survey.getId() == id) return survey;
        }
        return null;
    }

    /** Keeps the survey as given (screens hold copies of the kept ones). */
    private synchronized void update(Survey survey) {
        // Replaces the kept survey with the same id at its position, or appends a survey not yet
        // kept.
        Survey kept = find(survey.getId());
        if (kept != null) surveys.set(surveys.indexOf(kept), survey);
        else surveys.add(survey);
        save();
    }

    private void save() {
        // Without preferences, changes stay in memory only.
        if (PreferencesKt.getSurveysPreferences() == null) return;
        try {
            JSONArray array = new JSONArray();
            // toJson gives a string, which is parsed back so the array holds objects rather than
            // quoted strings.
            for (Survey survey : surveys) array.put(new JSONObject(survey.toJson()));
            // The whole list is rewritten on each change; apply updates the preferences in memory
            // and writes to disk asynchronously.
            PreferencesKt.getSurveysPreferences().edit().putString(KEY_SURVEYS, array.toString()).apply();
        } catch (JSONException e) {
            // On a JSON error nothing is written and the previously saved list stays.
            InstabugSDKLogger.e(TAG, "Couldn't keep the surveys", e);
        }
    }

    @VisibleForTesting
    static synchronized void reset() {
        // Drops the singleton so the next getInstance reloads the list from preferences.
        instance = null;
    }
}
