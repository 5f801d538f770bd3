package com.instabug.apm.handler.attributes;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.util.List;

/**
 * An internal handler for tracking the OnNetworkTraceListener instances.
 */
public interface NetworkTraceAttributesHandler {

    void add(OnNetworkTraceListener listener);

    List<OnNetworkTraceListener> getAll();

    void remove(OnNetworkTraceListener listener);
}
