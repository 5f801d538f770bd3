/*
 * Keeps registered network trace listeners in a list that is created on the first add, appending
 * on add and removing by equality.
 */
package com.instabug.apm.handler.attributes;

import com.instabug.apm.attributes.listeners.OnNetworkTraceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link NetworkTraceAttributesHandler} for tracking the OnNetworkTraceListener instances.
 */
public class NetworkTraceAttributesHandlerImpl implements NetworkTraceAttributesHandler {

    /**
     * Stays null until the first add, so getAll returns null before any listener is added.
     * Duplicates are kept, and remove drops only the first match.
     */
    private List<OnNetworkTraceListener> networkTraceAttributesAction = null;
    @Override
    public void add(OnNetworkTraceListener action) {
        if (networkTraceAttributesAction == null) {
            networkTraceAttributesAction = new ArrayList<>();
        }
        networkTraceAttributesAction.add(action);
    }

    @Override
    public List<OnNetworkTraceListener> getAll() {
        return networkTraceAttributesAction;
    }

    @Override
    public void remove(OnNetworkTraceListener action) {
        if (networkTraceAttributesAction != null) {
            networkTraceAttributesAction.remove(action);
        }
    }
}
