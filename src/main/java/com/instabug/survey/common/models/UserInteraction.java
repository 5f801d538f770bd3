/*
 * Records the state of one survey interaction: which action type it concerns, whether it was
 * shown, answered, cancelled or dismissed and when, whether it may show again, its sync status,
 * its target, and counters for sessions, attempts and events. Apart from the constructor defaults
 * and the three increment methods, it is plain state that other code sets and reads.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;

public class UserInteraction implements Serializable {
    private int actionOnType;

    private long dismissedAt;

    private boolean answered;
    private boolean isAlreadyShown;
    private boolean shouldShowAgain;
    private long shownAt;

    private boolean isCancelled;
    private Target target;
    private SyncingStatus surveyState;
    private long surveyId;
    private String uuid;
    /**
     * Unlike attemptCount and eventIndex, which the constructor sets to -1, the session counter
     * starts at 0.
     */
    private int sessionCounter = 0;
    private int attemptCount;
    private int eventIndex;

    /**
     * Starts the interaction as not answered, not cancelled and allowed to show again, with sync
     * status NOT_AVAILABLE and an empty Target, so getTarget is not null unless setTarget is given
     * null.
     */
    public UserInteraction(int actionOnType) {
        this.actionOnType = actionOnType;
        this.answered = false;
        this.isCancelled = false;
        this.surveyState = SyncingStatus.NOT_AVAILABLE;
        this.shouldShowAgain = true;
        target = new Target();
        // Starting both counters at -1 means the first increment of either one brings it to 0.
        eventIndex = -1;
        attemptCount = -1;
    }

    public int getActionOnType() {
        return actionOnType;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public long getDismissedAt() {
        return dismissedAt;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public int getSessionCounter() {
        return sessionCounter;
    }

    public long getShownAt() {
        return shownAt;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public SyncingStatus getSurveyState() {
        return surveyState;
    }

    public Target getTarget() {
        return target;
    }

    public String getUuid() {
        return uuid;
    }

    public void incrementAttemptCount() {
        // From the initial -1, one call gives 0 and a second gives 1.
        attemptCount++;
    }

    public int incrementEventIndex() {
        // Pre-increments and returns the new value, so from the initial -1 the first call returns
        // 0 and the second returns 1.
        return ++eventIndex;
    }

    public void incrementSessionCount() {
        // The pre-increment already updates the field and the setter stores that same value again,
        // so each call adds exactly one: from the initial 0, the first call leaves 1.
        setSessionCounter(++sessionCounter);
    }

    public boolean isAlreadyShown() {
        return isAlreadyShown;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isShouldShowAgain() {
        return shouldShowAgain;
    }

    public void setAlreadyShown(boolean alreadyShown) {
        isAlreadyShown = alreadyShown;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public void setDismissedAt(long dismissedAt) {
        this.dismissedAt = dismissedAt;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public void setSessionCounter(int sessionCounter) {
        this.sessionCounter = sessionCounter;
    }

    public void setShouldShowAgain(boolean shouldShowAgain) {
        this.shouldShowAgain = shouldShowAgain;
    }

    public void setShownAt(long shownAt) {
        this.shownAt = shownAt;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public void setSurveyState(SyncingStatus surveyState) {
        this.surveyState = surveyState;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
