package com.instabug.apm.handler.uitrace.uiloading;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.model.EventTimeMetricCapture;

/**
 * handles storing and reporting the collected timings of an activity.
 */
public interface UiLoadingMetricHandler {

    /**
     * Assigns an event timed metric to an array that have fixed index
     *
     * @param index             the index that will be assigned to
     * @param activityEventTime timed value
     */
    void addActivityEvent(int index, @NonNull EventTimeMetricCapture activityEventTime);

    /**
     * @return {@link UiLoadingModel} constructed from the assigned events during the current activity life cycle
     *         or null if not valid
     */
    UiLoadingModel getUiLoadingModel();

    /**
     * @param index of the assigned value
     * @return true if no value has been assigned to the provided event yet
     */
    boolean hasEventNeverBeenReportedBefore(int index);

    /**
     * Called from the developer to identify that the screen has finished loading
     *
     * @param timeMetric the captured time when the screen finished loading
     */
    void onScreenLoadingEnded(@NonNull EventTimeMetricCapture timeMetric);
}
