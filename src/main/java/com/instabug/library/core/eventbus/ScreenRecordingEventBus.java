/*
 * Relays screen recording events through one shared RxJava PublishSubject. post pushes to every
 * current subscriber, and each subscriber gets only events posted after it subscribed, with no
 * replay.
 */
package com.instabug.library.core.eventbus;

import com.instabug.library.internal.video.ScreenRecordingEvent;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

/** The screen recorder's progress events, for whoever waits on a recording. */
public class ScreenRecordingEventBus {

    private static final ScreenRecordingEventBus INSTANCE = new ScreenRecordingEventBus();
    private final PublishSubject<ScreenRecordingEvent> subject = PublishSubject.create();

    public static ScreenRecordingEventBus getInstance() {
        return INSTANCE;
    }

    public void post(ScreenRecordingEvent event) {
        subject.onNext(event);
    }

    public Disposable subscribe(Consumer<ScreenRecordingEvent> consumer) {
        // Disposing the returned Disposable stops the deliveries.
        return subject.subscribe(consumer);
    }
}
