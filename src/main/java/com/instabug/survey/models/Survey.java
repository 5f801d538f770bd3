/*
 * Holds a survey sent by the server together with the user's interaction with it, and serializes
 * both into one JSON object for caching. The static fromJson splits a fetch response into surveys
 * by re-parsing each element through the instance fromJson. Targeting lives inside the
 * UserInteraction, so getTarget, the event helpers and restoreInteraction all go through that
 * object. setSubmitted, setDismissed and addShowEvent update the interaction and append a
 * timestamped ActionEvent, which isLastEventDismiss, shouldReshowAfterDismiss and getRespondedAt
 * later read back.
 */
package com.instabug.survey.models;

import androidx.annotation.Nullable;

import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.util.TimeUtils;
import com.instabug.survey.common.models.ActionEvent;
import com.instabug.survey.common.models.BaseLocalization;
import com.instabug.survey.common.models.IUserInteraction;
import com.instabug.survey.common.models.SyncingStatus;
import com.instabug.survey.common.models.Target;
import com.instabug.survey.common.models.UserInteraction;
import com.instabug.survey.settings.SurveysSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A survey as the server sends it (questions, targeting, texts) together with what the user did
 * with it. Types: {@link #TYPE_CUSTOM}, {@link #TYPE_NPS} and the app-rating {@link #TYPE_STORE_RATING}.
 */
public class Survey implements Cacheable, Serializable, IUserInteraction {

    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_NPS = 1;
    public static final int TYPE_STORE_RATING = 2;

    private long id;
    private int type;
    @Nullable
    private String title;
    /**
     * Empty by default; fromJson replaces it only when the JSON has "questions".
     */
    private ArrayList<Question> questions = new ArrayList<>();
    @Nullable
    private String thankYouTitle;
    @Nullable
    private String thankYouMessage;
    /**
     * Defaults to true, matching the fromJson default when the key is absent.
     */
    private boolean dismissible = true;
    private boolean googlePlayAppRating;
    private boolean appStoreRatingEnabled;
    private boolean paused;
    /**
     * Also owns the survey's Target; replacing this object changes what getTarget returns.
     */
    private UserInteraction userInteraction = new UserInteraction(0);
    private final BaseLocalization localization = new BaseLocalization();

    /** The surveys of a fetch response: {@code {"surveys": [...]}}. */
    public static List<Survey> fromJson(JSONObject response) throws JSONException {
        List<Survey> surveys = new ArrayList<>();
        JSONArray array = response.optJSONArray("surveys");
        // A response without a "surveys" array gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            Survey survey = new Survey();
            // Each element is turned back into text and parsed by the instance fromJson, which
            // throws if the element has no id.
            survey.fromJson(array.getJSONObject(i).toString());
            surveys.add(survey);
        }
        return surveys;
    }

    @Override
    public long getSurveyId() {
        return id;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    /**
     * Read through userInteraction on each call, so it follows the swap in restoreInteraction.
     */
    public Target getTarget() {
        return userInteraction.getTarget();
    }

    @Override
    public UserInteraction getUserInteraction() {
        return userInteraction;
    }

    /** Takes over what the user did with the same survey fetched earlier, keeping this one's targeting. */
    public void restoreInteraction(Survey earlier) {
        // Must be read before the swap below, because afterwards getTarget would return the
        // earlier survey's target.
        Target target = getTarget();
        target.setActionEvents(earlier.getTarget().getActionEvents());
        // The earlier survey's UserInteraction object is adopted, not copied, so both surveys
        // share it from here on.
        userInteraction = earlier.userInteraction;
        userInteraction.setTarget(target);
    }

    @Nullable
    public String getThankYouTitle() {
        return thankYouTitle;
    }

    @Nullable
    public String getThankYouMessage() {
        return thankYouMessage;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public boolean isNPSSurvey() {
        return type == TYPE_NPS;
    }

    public boolean isStoreRatingSurvey() {
        return type == TYPE_STORE_RATING;
    }

    /** Whether the rating is asked through the Play in-app review rather than a question. */
    public boolean isGooglePlayAppRating() {
        return googlePlayAppRating;
    }

    public boolean isAppStoreRatingEnabled() {
        return appStoreRatingEnabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isAnswered() {
        return userInteraction.isAnswered();
    }

    public boolean isCancelled() {
        return userInteraction.isCancelled();
    }

    /** When the survey was last shown, in seconds. */
    public long getShownAt() {
        return userInteraction.getShownAt();
    }

    public SyncingStatus getSurveyState() {
        return userInteraction.getSurveyState();
    }

    public void setSurveyState(SyncingStatus state) {
        userInteraction.setSurveyState(state);
    }

    public boolean isLastEventDismiss() {
        ArrayList<ActionEvent> events = getTarget().getActionEvents();
        // An empty event list counts as not dismissed.
        return !events.isEmpty() && events.get(events.size() - 1).getEventType() == ActionEvent.EventType.DISMISS;
    }

    /** A dismissed, unanswered survey shows again once enough sessions have passed. */
    public boolean shouldReshowAfterDismiss() {
        // setDismissed resets the session counter to 0, so the count runs from the dismissal. With
        // a reshow count of 2, two incrementSessionCount calls after dismissing make this true,
        // provided the survey is still unanswered and marked to show again.
        return isLastEventDismiss() && !isAnswered() && userInteraction.isShouldShowAgain()
                && userInteraction.getSessionCounter() >= SurveysSettings.getSurveysReshowSessionCount();
    }

    public void incrementSessionCount() {
        userInteraction.incrementSessionCount();
    }

    private void addEvent(ActionEvent.EventType type) {
        // Each event gets the current time in seconds and the next index from the interaction's
        // counter.
        getTarget().getActionEvents().add(new ActionEvent(type, TimeUtils.currentTimeSeconds(), userInteraction.incrementEventIndex()));
    }

    public void addShowEvent() {
        userInteraction.setShownAt(TimeUtils.currentTimeSeconds());
        userInteraction.setAlreadyShown(true);
        addEvent(ActionEvent.EventType.SHOW);
    }

    public void addRateEvent() {
        addEvent(ActionEvent.EventType.RATE);
    }

    public void setSubmitted() {
        userInteraction.setAnswered(true);
        // Clears a cancellation left by an earlier dismissal, so a survey that was dismissed and
        // later submitted counts as answered, not cancelled.
        userInteraction.setCancelled(false);
        // Both submitting and dismissing mark the response ready to send.
        userInteraction.setSurveyState(SyncingStatus.READY_TO_SEND);
        addEvent(ActionEvent.EventType.SUBMIT);
    }

    public void setDismissed() {
        userInteraction.setCancelled(true);
        userInteraction.setDismissedAt(TimeUtils.currentTimeSeconds());
        // Restarts the session count that shouldReshowAfterDismiss compares against the reshow
        // threshold.
        userInteraction.setSessionCounter(0);
        userInteraction.setSurveyState(SyncingStatus.READY_TO_SEND);
        addEvent(ActionEvent.EventType.DISMISS);
    }

    /** When the user submitted or dismissed the survey, in seconds, or 0. */
    public long getRespondedAt() {
        ArrayList<ActionEvent> events = getTarget().getActionEvents();
        // Scans from the newest event so the latest response wins. For SHOW@100, DISMISS@150,
        // SHOW@900, SUBMIT@960 this returns 960; SHOW and RATE events are skipped.
        for (int i = events.size() - 1; i >= 0; i--) {
            ActionEvent.EventType type = events.get(i).getEventType();
            if (type == ActionEvent.EventType.SUBMIT || type == ActionEvent.EventType.DISMISS) return events.get(i).getTimestamp();
        }
        return 0;
    }

    public BaseLocalization getLocalization() {
        return localization;
    }

    @Override
    public String toJson() throws JSONException {
        // Null texts are dropped by put, so the has() checks in fromJson bring them back as null;
        // the survey state is stored by its enum name.
        JSONObject json = new JSONObject().put("id", id).put("type", type).put("title", title)
                .put("questions", Question.toJson(questions))
                .put("thankyou_title", thankYouTitle).put("thankyou_message", thankYouMessage)
                .put("dismissible", dismissible).put("google_play_rating", googlePlayAppRating)
                .put("app_store_rating", appStoreRatingEnabled).put("paused", paused)
                .put("target", Target.toJson(getTarget()))
                .put("answered", userInteraction.isAnswered()).put("is_cancelled", userInteraction.isCancelled())
                .put("shown_at", userInteraction.getShownAt()).put("dismissed_at", userInteraction.getDismissedAt())
                .put("session_counter", userInteraction.getSessionCounter())
                .put("event_index", userInteraction.getEventIndex())
                .put("survey_state", userInteraction.getSurveyState().name());
        // Localization fields are written into the same object, so fromJson reads them from there
        // too.
        localization.localizationToJson(json);
        return json.toString();
    }

    @Override
    public void fromJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // id is the only required key; getLong throws JSONException when it is missing.
        id = json.getLong("id");
        type = json.optInt("type");
        title = json.has("title") ? json.getString("title") : null;
        // Without "questions" the current list is kept, which is empty for a fresh survey.
        if (json.has("questions")) questions = Question.fromJson(json.getJSONArray("questions"));
        thankYouTitle = json.has("thankyou_title") ? json.getString("thankyou_title") : null;
        thankYouMessage = json.has("thankyou_message") ? json.getString("thankyou_message") : null;
        dismissible = json.optBoolean("dismissible", true);
        googlePlayAppRating = json.optBoolean("google_play_rating");
        appStoreRatingEnabled = json.optBoolean("app_store_rating");
        paused = json.optBoolean("paused");
        // The target is parsed into the interaction's existing Target object rather than replacing
        // it.
        if (json.has("target")) userInteraction.getTarget().fromJson(json.getJSONObject("target").toString());
        userInteraction.setAnswered(json.optBoolean("answered"));
        userInteraction.setCancelled(json.optBoolean("is_cancelled"));
        userInteraction.setShownAt(json.optLong("shown_at"));
        userInteraction.setDismissedAt(json.optLong("dismissed_at"));
        userInteraction.setSessionCounter(json.optInt("session_counter"));
        // A missing event index reads as -1, unlike the other counters, which default to 0.
        userInteraction.setEventIndex(json.optInt("event_index", -1));
        // A missing state falls back to NOT_AVAILABLE; a name that is not a SyncingStatus constant
        // makes valueOf throw IllegalArgumentException.
        userInteraction.setSurveyState(SyncingStatus.valueOf(json.optString("survey_state", SyncingStatus.NOT_AVAILABLE.name())));
        localization.localizationFromJson(json);
    }
}
