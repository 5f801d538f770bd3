/*
 * Announcement model holding an id, type, title, items and localization, plus a UserInteraction
 * that carries the target, its action events, shown and dismissed times, flags and syncing state.
 * The static fromJson reads a server response, while toJson and the instance fromJson convert one
 * announcement for caching. setDismissed and setSubmitted record user outcomes as action events
 * and mark the announcement READY_TO_SEND. shouldShow combines the target's frequency rules with
 * the last shown time to decide whether it may be displayed again.
 */
package com.instabug.survey.announcements.models;

import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.TimeUtils;
import com.instabug.survey.common.models.ActionEvent;
import com.instabug.survey.common.models.BaseLocalization;
import com.instabug.survey.common.models.IUserInteraction;
import com.instabug.survey.common.models.SyncingStatus;
import com.instabug.survey.common.models.Target;
import com.instabug.survey.common.models.UserInteraction;
import com.instabug.survey.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Announcement implements Cacheable, Serializable, IUserInteraction {

    private long id;
    private ArrayList<AnnouncementItem> announcementItems;
    private String title;
    private BaseLocalization localization;
    private int type;
    private UserInteraction userInteraction;
    private boolean paused;
    /**
     * Starts at 0. NewFeaturesAssetsHelper sets it to 1 after all feature icons finish
     * downloading. This field is not written by toJson.
     */
    private int assetsStatus;

    public void setAssetsStatus(int assetsStatus) {
        this.assetsStatus = assetsStatus;
    }

    public int getAssetsStatus() {
        return assetsStatus;
    }

    public Announcement() {
        paused = false;
        assetsStatus = 0;
        localization = new BaseLocalization();
        // resetUserInteractions rebuilds the interaction with this same constructor argument.
        userInteraction = new UserInteraction(1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof Announcement)) return false;

        Announcement other = (Announcement) obj;
        return other.getId() == getId();
    }

    @Override
    public int hashCode() {
        // Hashes the decimal string of the id, which keeps equal ids in the same hash bucket,
        // consistent with equals.
        return String.valueOf(getId()).hashCode();
    }

    public static List<Announcement> fromJson(JSONObject response) throws JSONException {
        // Throws JSONException if "published" is missing. An empty array yields an empty list.
        JSONArray announcementJsons = response.getJSONArray("published");
        List<Announcement> announcements = new ArrayList<>();
        for (int i = 0; i < announcementJsons.length(); i++) {
            JSONObject announcementJson = announcementJsons.getJSONObject(i);
            Announcement announcement = new Announcement();
            // Each element is turned back into a string and parsed by the instance fromJson, so
            // absent keys keep constructor defaults.
            announcement.fromJson(announcementJson.toString());
            announcements.add(announcement);
        }
        return announcements;
    }

    // getters and setters

    public long getId() {
        return id;
    }

    public Announcement setId(long id) {
        this.id = id;
        return this;
    }

    public ArrayList<AnnouncementItem> getAnnouncementItems() {
        return announcementItems;
    }

    public void setAnnouncementItems(ArrayList<AnnouncementItem> announcementItems) {
        this.announcementItems = announcementItems;
    }

    public void setTarget(Target target) {
        userInteraction.setTarget(target);
    }

    public void setEventIndex(int eventNumber) {
        userInteraction.setEventIndex(eventNumber);
    }

    private int incrementEventIndex() {
        return userInteraction.incrementEventIndex();
    }

    public Target getTarget() {
        return userInteraction.getTarget();
    }

    public int getEventIndex() {
        return userInteraction.getEventIndex();
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getTypeAsString() {
        // Maps 100 to "WhatsNew" and 101 to "UpdateMessage"; any other type gives an empty string.
        switch (type) {
            case 100:
                return "WhatsNew";
            case 101:
                return "UpdateMessage";
            default:
                return "";
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAlreadyShown() {
        return userInteraction.isAlreadyShown();
    }

    public boolean isCancelled() {
        return userInteraction.isCancelled();
    }

    public boolean isAnswered() {
        return userInteraction.isAnswered();
    }

    public BaseLocalization getLocalization() {
        return localization;
    }

    public void setAlreadyShown(boolean shown) {
        userInteraction.setAlreadyShown(shown);
    }

    public void setCancelled(boolean cancelled) {
        userInteraction.setCancelled(cancelled);
    }

    public void setAnswered(boolean answered) {
        userInteraction.setAnswered(answered);
    }

    public void setAnnouncementState(SyncingStatus state) {
        userInteraction.setSurveyState(state);
    }

    public SyncingStatus getAnnouncementState() {
        return userInteraction.getSurveyState();
    }

    private void setSessionCounter(int sessionCounter) {
        userInteraction.setSessionCounter(sessionCounter);
    }

    public int getSessionCounter() {
        return userInteraction.getSessionCounter();
    }

    public void addShowEvent() {
        // Sets the shown time and appends a SHOW event whose index is the incremented event index.
        setShowAt(TimeUtils.currentTimeSeconds());
        ActionEvent showEvent = new ActionEvent(ActionEvent.EventType.SHOW, TimeUtils.currentTimeSeconds(),incrementEventIndex());
        userInteraction.getTarget().getActionEvents().add(showEvent);
    }

    public long getShownAt() {
        // When the announcement was never marked shown but was dismissed, the dismiss time is
        // written back as the shown time, so this getter can change state. For example, shownAt 0
        // and dismissedAt 500 makes both 500.
        if (userInteraction.getShownAt() == 0 && userInteraction.getDismissedAt() != 0)
            setShowAt(userInteraction.getDismissedAt());

        return userInteraction.getShownAt();
    }

    public long getDismissedAt() {
        return userInteraction.getDismissedAt();
    }

    public ArrayList<ActionEvent> getAnnouncementEvents() {
        return userInteraction.getTarget().getActionEvents();
    }

    public String getConditionsOperator() {
        return userInteraction.getTarget().getConditionsOperator();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public long getSurveyId() {
        return id;
    }

    public void setShowAt(long timestamp) {
        userInteraction.setShownAt(timestamp);
    }

    public long getRespondedAt() {
        Target target = userInteraction.getTarget();

        // Walks the events in list order and returns the timestamp of the first SUBMIT or DISMISS.
        // It returns 0 when there is neither.
        if (target.getActionEvents() != null && target.getActionEvents().size() > 0) {
            for (ActionEvent event : target.getActionEvents()) {
                if (event.getEventType() == ActionEvent.EventType.SUBMIT || event.getEventType() == ActionEvent.EventType.DISMISS) {
                    return event.getTimestamp();
                }
            }
        }
        return 0;
    }

    public void setConditionsOperator(String operator) {
        userInteraction.getTarget().setConditionsOperator(operator);
    }

    public void setDismissed() {
        // Dismissal marks the announcement both answered and cancelled, and updates the dismiss
        // time on every call.
        setAnnouncementState(SyncingStatus.READY_TO_SEND);
        setDismissedAt(TimeUtils.currentTimeSeconds());
        setAnswered(true);
        setCancelled(true);
        setAlreadyShown(true);
        Target target = userInteraction.getTarget();
        boolean isDismissEventAdded = false;
        // A DISMISS event is appended only when the last event is not already a DISMISS, so
        // repeated calls add one event. The event uses the current index without incrementing it.
        if (target.getActionEvents().size() > 0) {
            ActionEvent lastEvent = (target.getActionEvents()).get(target.getActionEvents().size() - 1);
            if (lastEvent.getEventType() == ActionEvent.EventType.DISMISS) isDismissEventAdded = true;
        }
        if (isDismissEventAdded) return;
        ActionEvent dismissEvent = new ActionEvent(ActionEvent.EventType.DISMISS, getDismissedAt(), getEventIndex());
        target.getActionEvents().add(dismissEvent);
    }

    public void setDismissedAt(long dismissedAt) {
        userInteraction.setDismissedAt(dismissedAt);
    }

    public void setSubmitted() {
        setCancelled(false);
        setAnswered(true);
        setAlreadyShown(true);
        // The SUBMIT event always gets index 1 rather than the running event index.
        ActionEvent submitEvent = new ActionEvent(ActionEvent.EventType.SUBMIT, TimeUtils.currentTimeSeconds(), 1);
        setAnnouncementState(SyncingStatus.READY_TO_SEND);
        Target target = userInteraction.getTarget();
        boolean isSubmitEventAdded = false;
        // As with dismissal, a SUBMIT is skipped when the last recorded event is already a SUBMIT.
        if (target.getActionEvents().size() > 0) {
            ActionEvent lastEvent = (target.getActionEvents()).get(target.getActionEvents().size() - 1);
            if (lastEvent.getEventType() == ActionEvent.EventType.SUBMIT && submitEvent.getEventType() == ActionEvent.EventType.SUBMIT)
                isSubmitEventAdded = true;
        }
        if (isSubmitEventAdded) return;
        target.getActionEvents().add(submitEvent);
    }

    @Override
    public UserInteraction getUserInteraction() {
        return userInteraction;
    }

    /**
     * reset the userInteraction while keeping the target in place
     * to use this method in order to reset the announcement to the initial state
     * <b>before showing the announcement<b/>
     */
    public void resetUserInteractions() {
        Target target = userInteraction.getTarget();
        // The kept target's event list is emptied before the interaction is replaced. Flags,
        // timestamps and counters return to defaults, while target settings stay.
        target.setActionEvents(new ArrayList<ActionEvent>());
        userInteraction = new UserInteraction(1);
        userInteraction.setTarget(target);
    }

    public boolean shouldShow() {
        Target target = userInteraction.getTarget();

        boolean shouldShowEveryTime = target.getFrequency().shouldShowEveryTime();
        boolean alreadyShown = userInteraction.isAlreadyShown();
        boolean shouldShowOnce = target.getFrequency().shouldShowOnce();
        int recentYields = DateUtils.getDifferenceInDaysFromSeconds(getShownAt());
        int interval = target.getFrequency().getShowingInterval();

        // && binds before ||, so the time check applies only when the target is not show-once. For
        // example, if it was already shown, frequency is not every-time nor once, the interval is
        // 7 and it was shown 10 days ago, then 10 >= 7 gives true. getShownAt may first copy the
        // dismiss time into the shown time.
        return shouldShowEveryTime || !alreadyShown || !shouldShowOnce && recentYields >= interval;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject
                .put("id", id)
                .put("type", type)
                .put("title", title)
                .put("announcement_items", AnnouncementItem.toJson(announcementItems))
                .put("target", Target.toJson(userInteraction.getTarget()))
                .put("events", ActionEvent.toJson(userInteraction.getTarget().getActionEvents()))
                .put("answered", userInteraction.isAnswered())
                .put("dismissed_at", getDismissedAt())
                .put("is_cancelled", userInteraction.isCancelled())
                .put("announcement_state", getAnnouncementState().toString())
                .put("should_show_again", shouldShow())
                .put("session_counter", getSessionCounter());

        // Localization keys are added into the same JSON object.
        localization.localizationToJson(jsonObject);
        return jsonObject.toString();
    }


    @Override
    public void fromJson(String json) throws JSONException {
        // Every key is optional and a missing key keeps the current value. The exception is
        // announcement_items, which becomes an empty list so the items are never null after
        // parsing.
        JSONObject jsonObject = new JSONObject(json);

        if (jsonObject.has("id")) {
            setId(jsonObject.getLong("id"));
        }

        if (jsonObject.has("type")) {
            setType(jsonObject.getInt("type"));
        }

        if (jsonObject.has("title")) {
            setTitle(jsonObject.getString("title"));
        }

        if (jsonObject.has("events")) {
            userInteraction.getTarget().setActionEvents(ActionEvent.fromJson(jsonObject.getJSONArray("events")));
        }

        if (jsonObject.has("announcement_items")) {
            setAnnouncementItems(AnnouncementItem.fromJson(jsonObject.getJSONArray("announcement_items")));
        } else {
            setAnnouncementItems(new ArrayList<AnnouncementItem>());
        }
        if (jsonObject.has("target")) {
            JSONObject target = jsonObject.getJSONObject("target");
            userInteraction.getTarget().fromJson(target.toString());
        }

        if (jsonObject.has("answered")) {
            setAnswered(jsonObject.getBoolean("answered"));
        }

        if (jsonObject.has("is_cancelled")) {
            setCancelled(jsonObject.getBoolean("is_cancelled"));
        }

        if (jsonObject.has("announcement_state")) {
            // valueOf needs the exact SyncingStatus constant name; any other string throws
            // IllegalArgumentException.
            setAnnouncementState(SyncingStatus.valueOf(jsonObject.getString("announcement_state")));
        }

        if (jsonObject.has("session_counter")) {
            setSessionCounter(jsonObject.getInt("session_counter"));
        }

        if (jsonObject.has("dismissed_at")) {
            setDismissedAt(jsonObject.getInt("dismissed_at"));
        }

        localization.localizationFromJson(jsonObject);
    }

    @Override
    public String toString() {
        try {
            // Falls back to Object.toString, after logging, if JSON building fails.
            return toJson();
        } catch (JSONException e) {
            InstabugSDKLogger.e("IBG-Surveys", "Error: " + e.getMessage() + " while parsing announcement", e);
        }
        return super.toString();
    }

}
