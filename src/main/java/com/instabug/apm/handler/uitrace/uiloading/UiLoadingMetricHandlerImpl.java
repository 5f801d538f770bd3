/*
 * Keeps an 11-slot array of event timings in which every slot starts as an EmptyTimeMetric marker,
 * so a slot counts as reported once it holds anything else. addActivityEvent fills a slot only the
 * first time it is called for that slot. onScreenLoadingEnded fills slot 10 once and only warns on
 * repeat calls. getUiLoadingModel passes the whole array to the optional mapper and returns the
 * model only when it is valid.
 */
package com.instabug.apm.handler.uitrace.uiloading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.EmptyTimeMetric;
import com.instabug.apm.model.EventTimeMetricCapture;

import java.util.Arrays;

public class UiLoadingMetricHandlerImpl implements UiLoadingMetricHandler {
    private final EventTimeMetricCapture[] activityEventsTimeMetric = new EventTimeMetricCapture[11];
    private final ActivityEventToUiLoadingModelMapper mapper;
    private final Logger apmLogger;

    public UiLoadingMetricHandlerImpl(@Nullable ActivityEventToUiLoadingModelMapper mapper, Logger apmLogger) {
        this.mapper = mapper;
        this.apmLogger = apmLogger;
        // All slots share one EmptyTimeMetric instance, which works because only its type is
        // checked, through instanceof.
        Arrays.fill(activityEventsTimeMetric, new EmptyTimeMetric());
    }

    private boolean hasEventBeenReportedAfterTimeNano(int index, long time) {
        return activityEventsTimeMetric[index].getNanoTime() > time;
    }

    private boolean hasEventNotBeenReportedOrBeenReportedAfterTimeNano(int index, long time) {
        return hasEventNeverBeenReportedBefore(index) || hasEventBeenReportedAfterTimeNano(index, time);
    }

    /**
     * True only when slots 8 and 9 are each either empty or hold a nano time later than the given
     * time.
     */
    private boolean hasLastAutomaticUiLoadingEventNotBeenCollectedBeforeTimeNano(long time) {
        return hasEventNotBeenReportedOrBeenReportedAfterTimeNano(8, time) &&
                hasEventNotBeenReportedOrBeenReportedAfterTimeNano(9, time);
    }

    private boolean isValidEventIndex(int index) {
        // The bounds are checked before hasEventNeverBeenReportedBefore reads the array, so an
        // out-of-range index is ignored instead of throwing, and a filled slot is refused, so the
        // first capture wins.
        return index >= 0 && index < activityEventsTimeMetric.length && hasEventNeverBeenReportedBefore(index);
    }

    @Override
    public void addActivityEvent(int index, @NonNull EventTimeMetricCapture activityEventTime) {
        if (isValidEventIndex(index)) {
            activityEventsTimeMetric[index] = activityEventTime;
        }
    }

    @Override
    public UiLoadingModel getUiLoadingModel() {
        // Without a mapper no model can be built, so the result is null.
        if (mapper == null) {
            return null;
        }
        UiLoadingModel model = mapper.getUiLoadingModel(activityEventsTimeMetric);
        if (model != null && model.isValid()) {
            return model;
        }
        return null;
    }

    @Override
    public boolean hasEventNeverBeenReportedBefore(int index) {
        // This has no bounds check, so an index outside 0..10 throws
        // ArrayIndexOutOfBoundsException.
        return activityEventsTimeMetric[index] instanceof EmptyTimeMetric;
    }

    @Override
    public void onScreenLoadingEnded(@NonNull EventTimeMetricCapture timeMetric) {
        // slot 10 holds the manually reported end of screen loading
        if (!hasEventNeverBeenReportedBefore(10)) {
            if (apmLogger != null) {
                apmLogger.logSDKWarning("endScreenLoading has already been called for the current screen visit. Multiple calls to this API are not allowed during a single screen visit, only the first call will be considered.");
            }
        } else {
            // For example, if slot 8 holds 500 and slot 9 is empty, a call at 400 logs the error,
            // while a call at 600 does not. The time is stored either way.
            if (hasLastAutomaticUiLoadingEventNotBeenCollectedBeforeTimeNano(timeMetric.getNanoTime())) {
                if (apmLogger != null) {
                    apmLogger.logSDKError("endScreenLoading was called too early in the Screen Loading cycle. Please make sure to call the API after the screen is done loading.");
                }
            }
            activityEventsTimeMetric[10] = timeMetric;
        }
    }
}
