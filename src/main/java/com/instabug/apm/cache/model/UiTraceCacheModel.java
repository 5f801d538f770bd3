/*
 * Holds one UI trace as the cache handlers read and write it: identity, timing, frame drop
 * durations, device state, and the attached screen-loading and web view data. Most members are
 * plain accessors. setUiHangsModel also copies the hang model's drop durations into the trace's
 * own fields, which are the fields the store writes. cacheState is a byte of flags that
 * updateCacheState only adds to and cacheStateIncludes tests.
 */
package com.instabug.apm.cache.model;

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel;

import java.util.List;

/** A screen visit (UI trace) as stored with its session: duration, frame drops, device state, screen loading and web views. */
public class UiTraceCacheModel {

    /**
     * Stays 0 until the trace is stored. UiTraceCacheHandlerImpl.insert keeps a positive id as the
     * row id and otherwise writes the assigned id back.
     */
    private long id;
    private String sessionId;
    private String name;
    /**
     * getBySessionId and clearPreviousUnEndedTraces treat a duration above 0 as an ended trace.
     */
    private long duration;
    /**
     * Both drop durations start at -1, the value removeUiHangs writes for every stored trace.
     */
    private long largeDropsDuration = -1;
    private long smallDropsDuration = -1;
    private boolean userDefined;
    private long startTimestamp;
    private int refreshRate;
    private int batteryLevel = -1;
    private String containerName;
    private String screenTitle;
    private String orientation;
    private String moduleName;
    /**
     * Boxed so it can be null; the handler stores null and reads it back as null rather than
     * false.
     */
    private Boolean powerSaveMode;
    private UiLoadingModel uiLoadingModel;
    /**
     * getBySessionId fills this from the web view handler and leaves it null when there is no
     * handler. webViewTraceCount is a separate field that setWebViewTraces does not update.
     */
    private List<WebViewCacheModel> webViewTraces;
    private int webViewTraceCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLargeDropsDuration() {
        return largeDropsDuration;
    }

    public void setLargeDropsDuration(long largeDropsDuration) {
        this.largeDropsDuration = largeDropsDuration;
    }

    public long getSmallDropsDuration() {
        return smallDropsDuration;
    }

    public void setSmallDropsDuration(long smallDropsDuration) {
        this.smallDropsDuration = smallDropsDuration;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Boolean getPowerSaveMode() {
        return powerSaveMode;
    }

    public void setPowerSaveMode(Boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public UiLoadingModel getUiLoadingModel() {
        return uiLoadingModel;
    }

    public void setUiLoadingModel(UiLoadingModel uiLoadingModel) {
        this.uiLoadingModel = uiLoadingModel;
    }

    public List<WebViewCacheModel> getWebViewTraces() {
        return webViewTraces;
    }

    public void setWebViewTraces(List<WebViewCacheModel> webViewTraces) {
        this.webViewTraces = webViewTraces;
    }

    public int getWebViewTraceCount() {
        return webViewTraceCount;
    }

    public void setWebViewTraceCount(int webViewTraceCount) {
        this.webViewTraceCount = webViewTraceCount;
    }

    private long startTimeInMicros;
    private UiHangModel uiHangsModel;
    private byte cacheState;

    public long getStartTimeInMicros() {
        return startTimeInMicros;
    }

    public void setStartTimeInMicros(long startTimeInMicros) {
        this.startTimeInMicros = startTimeInMicros;
    }

    public UiHangModel getUiHangsModel() {
        return uiHangsModel;
    }

    /** Takes the trace's drop durations from the hang model, when there is one. */
    public void setUiHangsModel(UiHangModel uiHangsModel) {
        this.uiHangsModel = uiHangsModel;
        // A null model only clears the reference, and the drop durations keep their current
        // values.
        if (uiHangsModel != null) {
            smallDropsDuration = uiHangsModel.getSmallDropsDuration();
            largeDropsDuration = uiHangsModel.getLargeDropsDuration();
        }
    }

    /**
     * ORs the flags in, so states accumulate and are never cleared: 0b01 followed by 0b10 leaves
     * 0b11.
     */
    public void updateCacheState(byte state) {
        cacheState |= state;
    }

    /**
     * True only when every bit of state is set. With 0b11 stored, 0b01 and 0b11 match but 0b100
     * does not, and 0 always matches.
     */
    public boolean cacheStateIncludes(byte state) {
        return (cacheState & state) == state;
    }
}
