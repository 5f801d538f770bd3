/*
 * Holds the mutable state of one app launch measurement: timing details for each launch stage,
 * keyed by stage, plus flags for hot, cold, first-cold, background and finished launches, an end
 * time and a cache model. The constructor records the app-creation stage's start at the moment the
 * repository is built. Callers add the other stages through the map from getAppLaunchStages,
 * because that method returns the live field. getScreenName and getEndAppLaunchStageDuration read
 * the activity stages from that map and fall back to null or zero when those stages are missing.
 */
package com.instabug.apm.lifecycle;

import com.instabug.apm.cache.model.AppLaunchCacheModel;
import com.instabug.apm.model.AppLaunchStage;
import com.instabug.apm.model.AppLaunchStageDetails;

import java.util.HashMap;
import java.util.Map;

public class AppLaunchDataRepository {
    /**
     * Details of each app launch stage, keyed by stage
     **/
    private final Map<AppLaunchStage, AppLaunchStageDetails> appLaunchStages;

    /**
     * Starts true and changes only through setFirstColdLaunch.
     */
    private boolean isFirstColdLaunch = true;

    /**
     * the default type is "hot"
     */
    private boolean isHotAppLaunch = true;

    /**
     * Whether the current app launch is finished or not
     */
    private boolean launchFinished = false;

    private boolean appWasInBG = false;

    private boolean isEndAppLaunchCalledEarly;

    /**
     * getEndAppLaunchStageDuration subtracts the activity-start stage's end time from this value,
     * so both must be microseconds from the same clock.
     */
    private long appLaunchEndMicro;
    private long activityResumeStartTimeStampMicro;

    private AppLaunchCacheModel appLaunchCacheModel;

    private String lastCapturedAppLaunchType = null;

    public AppLaunchDataRepository() {
        appLaunchStages = new HashMap<>();

        // setup the app creation data
        AppLaunchStageDetails appCreationStageDetails = new AppLaunchStageDetails();
        // The wall-clock reading is converted from milliseconds to microseconds, e.g. 2,500 ms
        // becomes 2,500,000 µs, and serves as the stage's timestamp.
        appCreationStageDetails.setStageStartTimeStampMicro(System.currentTimeMillis() * 1000);
        // A separate monotonic reading from nanoTime, in microseconds, is kept alongside the
        // timestamp so that durations are not thrown off by wall-clock changes.
        appCreationStageDetails.setStageStartTimeMicro(System.nanoTime() / 1000);

        // store the started stage during creation
        appLaunchStages.put(AppLaunchStage.APP_CREATION, appCreationStageDetails);
    }

    public boolean isAppWasInBG() {
        return appWasInBG;
    }

    public void setAppWasInBG(boolean appWasInBG) {
        this.appWasInBG = appWasInBG;
    }

    public boolean isFirstColdLaunch() {
        return isFirstColdLaunch;
    }

    public void setFirstColdLaunch(boolean firstColdLaunch) {
        isFirstColdLaunch = firstColdLaunch;
    }

    public boolean isHotAppLaunch() {
        return isHotAppLaunch;
    }

    public void setHotAppLaunch(boolean hotAppLaunch) {
        isHotAppLaunch = hotAppLaunch;
    }

    public long getActivityResumeStartTimeStampMicro() {
        return activityResumeStartTimeStampMicro;
    }

    public void setActivityResumeStartTimeStampMicro(long activityResumeStartTimeStampMicro) {
        this.activityResumeStartTimeStampMicro = activityResumeStartTimeStampMicro;
    }

    /**
     * The field itself is returned, so entries that callers put into it are what the screen-name
     * and duration lookups later see.
     */
    public Map<AppLaunchStage, AppLaunchStageDetails> getAppLaunchStages() {
        return appLaunchStages;
    }

    public AppLaunchCacheModel getAppLaunchCacheModel() {
        return appLaunchCacheModel;
    }

    public void setAppLaunchCacheModel(AppLaunchCacheModel appLaunchCacheModel) {
        this.appLaunchCacheModel = appLaunchCacheModel;
    }

    public void setAppLaunchEndMicro(long appLaunchEndMicro) {
        this.appLaunchEndMicro = appLaunchEndMicro;
    }

    public boolean isLaunchFinished() {
        return launchFinished;
    }

    public void setLaunchFinished(boolean launchFinished) {
        this.launchFinished = launchFinished;
    }

    public boolean isEndAppLaunchCalledEarly() {
        return isEndAppLaunchCalledEarly;
    }

    public void setEndAppLaunchCalledEarly(boolean endAppLaunchCalledEarly) {
        isEndAppLaunchCalledEarly = endAppLaunchCalledEarly;
    }

    /**
     * gets launch screen name based on app launch type
     *
     * @param appLaunchType the current app launch type
     * @return the screen name of the current app launch
     */
    public String getScreenName(String appLaunchType) {
        AppLaunchStageDetails activityCreationData = appLaunchStages.get(AppLaunchStage.ACTIVITY_CREATION);
        String activityCreationScreenName = activityCreationData != null ? activityCreationData.getStageScreenName() : null;

        AppLaunchStageDetails activityStartData = appLaunchStages.get(AppLaunchStage.ACTIVITY_START);
        String activityStartScreenName = activityStartData != null ? activityStartData.getStageScreenName() : null;

        // With no launch type, the start stage's screen name is used, and that may be null.
        if (appLaunchType == null)
            return activityStartScreenName;

        switch (appLaunchType) {
            case "cold":
                // For cold launches the creation screen wins only when it exists and differs from
                // the start screen; with creation "Splash" and start "Main" the result is
                // "Splash", while with both "Main" it is "Main".
                if (activityCreationScreenName != null && !activityCreationScreenName.equals(activityStartScreenName))
                    return activityCreationScreenName;
                else
                    return activityStartScreenName;

            default:
                return activityStartScreenName;
        }
    }

    public String getLastCapturedAppLaunchType() {
        return lastCapturedAppLaunchType;
    }

    public void setLastCapturedAppLaunchType(String lastCapturedAppLaunchType) {
        this.lastCapturedAppLaunchType = lastCapturedAppLaunchType;
    }

    public long getEndAppLaunchStageDuration() {
        AppLaunchStageDetails appLaunchStageDetails = appLaunchStages.get(AppLaunchStage.ACTIVITY_START);
        // If the activity-start stage is missing, zero is used and the result equals
        // appLaunchEndMicro; with an end of 5,000,000 and a stage end of 4,200,000 the result is
        // 800,000.
        long activityStartMicro = appLaunchStageDetails != null ? appLaunchStageDetails.getStageEndTimeMicro() : 0L;
        return appLaunchEndMicro - activityStartMicro;
    }
}
