package com.instabug.apm.handler.uitrace.uiloading;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.UiLoadingModel;
import com.instabug.apm.model.EventTimeMetricCapture;

/**
 * Builds the UI loading model using the collected activity event timings
 */
public interface ActivityEventToUiLoadingModelMapper {
	UiLoadingModel getUiLoadingModel(@NonNull EventTimeMetricCapture[] activityEvents);
}
