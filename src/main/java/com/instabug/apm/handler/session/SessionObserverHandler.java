/*
 * Static entry point for session observers. register and unregister forward to the registry from
 * ServiceLocator, and the package-private notifyNewSessionStarted calls every observer registered
 * at that moment.
 */
package com.instabug.apm.handler.session;

import com.instabug.apm.di.ServiceLocator;
import com.instabug.library.model.common.Session;

public abstract class SessionObserverHandler {

    public static void register(APMSessionObserver observer) {
        ServiceLocator.getSessionObserverRegistry().register(observer);
    }

    public static void unregister(APMSessionObserver observer) {
        ServiceLocator.getSessionObserverRegistry().unregister(observer);
    }

    static void notifyNewSessionStarted(
            Session previousSession,
            Session currentSession
    ) {
        var observers = ServiceLocator.getSessionObserverRegistry().getObservers();
        for (APMSessionObserver observer : observers) {
            // Arguments arrive as (previous, current) but observers receive them as (current,
            // previous), matching APMSessionObserver's parameter order.
            observer.onNewSessionStarted(currentSession, previousSession);
        }
    }

}
