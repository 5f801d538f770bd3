// Stand-in for the SDK maker's repackaged RxJava (io.reactivexport), which must not be fetched:
// holds an RxJava 3 Observable and hands every call on to it.
package io.reactivexport;

import io.reactivexport.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public final class Observable<T> {
    private final io.reactivex.rxjava3.core.Observable<T> rx;

    private Observable(io.reactivex.rxjava3.core.Observable<T> rx) { this.rx = rx; }

    /** Wraps an RxJava 3 observable. */
    public static <T> Observable<T> wrap(io.reactivex.rxjava3.core.Observable<T> rx) { return new Observable<>(rx); }

    /** The RxJava 3 observable this one hands on to. */
    public io.reactivex.rxjava3.core.Observable<T> rx() { return rx; }

    public static <T> Observable<T> create(final ObservableOnSubscribe<T> source) {
        return wrap(io.reactivex.rxjava3.core.Observable.create(e -> source.subscribe(ObservableEmitter.from(e))));
    }

    public static <T> Observable<T> merge(Iterable<? extends Observable<? extends T>> sources) {
        List<io.reactivex.rxjava3.core.Observable<? extends T>> rxs = new ArrayList<>();
        for (Observable<? extends T> s : sources) rxs.add(s.rx);
        return wrap(io.reactivex.rxjava3.core.Observable.merge(rxs));
    }

    public void subscribe(DisposableObserver<? super T> observer) { rx.subscribe(observer.rx()); }
}
