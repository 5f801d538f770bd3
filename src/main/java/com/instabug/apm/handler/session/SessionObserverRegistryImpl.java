/*
 * Stores session observers in a thread-safe set backed by ConcurrentHashMap.
 */
package com.instabug.apm.handler.session;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionObserverRegistryImpl implements SessionObserverRegistry {

    /**
     * Registering the same observer twice keeps one entry, and adding null throws
     * NullPointerException.
     */
    private final Set<APMSessionObserver> observers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public Collection<APMSessionObserver> getObservers() {
        // This is a read-only live view, and iterating it while observers register or unregister
        // does not throw ConcurrentModificationException.
        return Collections.unmodifiableCollection(observers);
    }

    @Override
    public void register(APMSessionObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregister(APMSessionObserver observer) {
        observers.remove(observer);
    }
}
