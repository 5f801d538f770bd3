/*
 * Contract for holding session observers: add, remove, and read the registered ones.
 */
package com.instabug.apm.handler.session;

import java.util.Collection;

public interface SessionObserverRegistry {
    Collection<APMSessionObserver> getObservers();

    void register(APMSessionObserver observer);

    void unregister(APMSessionObserver observer);
}
