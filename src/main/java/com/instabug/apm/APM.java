package com.instabug.apm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.di.ServiceLocator;

/**
 * The calls an app makes on APM: app flows, its own UI traces and the end of a screen's loading.
 * Each call is handed to the running APM and does nothing while APM or the feature is disabled.
 */
public final class APM {

    private APM() {
    }

    /** Starts the flow named {@code name}; a running flow of the same name is abandoned first. */
    public static void startFlow(@Nullable String name) {
        ServiceLocator.getApmImplementation().startFlow(name, new com.instabug.apm.model.EventTimeMetricCapture());
    }

    /** Ends the running flow named {@code name}. */
    public static void endFlow(@Nullable String name) {
        ServiceLocator.getApmImplementation().endFlow(name, new com.instabug.apm.model.EventTimeMetricCapture());
    }

    /** Sets (or, with a null value, removes) an attribute of the running flow named {@code name}. */
    public static void setFlowAttribute(@Nullable String name, @Nullable String key, @Nullable String value) {
        ServiceLocator.getApmImplementation().setFlowAttribute(name, key, value, new com.instabug.apm.model.EventTimeMetricCapture());
    }

    /** Starts a UI trace named {@code name} on the activity in front, ending the running one. */
    public static void startUITrace(@Nullable String name) {
        ServiceLocator.getApmImplementation().startUiTrace(name);
    }

    /** Ends the running UI trace and stores it. */
    public static void endUITrace() {
        ServiceLocator.getApmImplementation().endUiTrace();
    }

    /** Adds a listener whose attributes go with each captured network request when it ends. */
    public static void addOnNetworkTraceListener(@NonNull com.instabug.apm.attributes.listeners.OnNetworkTraceListener listener) {
        ServiceLocator.getNetworkTraceAttributesHandler().add(listener);
    }

    /** Sets the listener that rewrites each captured network request before it is stored; a null URL drops it. */
    public static void setNetworkLogListener(@Nullable com.instabug.library.logging.listeners.networklogs.NetworkLogListener listener) {
        ServiceLocator.getNetworkInterceptionRepository().setNetworkLogListener(listener);
    }

    /** Marks now as the end of the screen loading of the shown {@code activityClass}. */
    public static <T extends android.app.Activity> void endScreenLoading(@Nullable Class<T> activityClass) {
        ServiceLocator.getApmImplementation().endScreenLoading(activityClass, new com.instabug.apm.model.EventTimeMetricCapture());
    }
}
