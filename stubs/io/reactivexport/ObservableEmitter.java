// Stand-in for the SDK maker's repackaged RxJava (io.reactivexport), which must not be fetched:
// hands on to RxJava 3's ObservableEmitter.
package io.reactivexport;

public interface ObservableEmitter<T> {
    void onNext(T value);

    void onError(Throwable error);

    void onComplete();

    boolean isDisposed();

    /** Wraps an RxJava 3 emitter. */
    static <T> ObservableEmitter<T> from(final io.reactivex.rxjava3.core.ObservableEmitter<T> rx) {
        return new ObservableEmitter<T>() {
            @Override public void onNext(T value) { rx.onNext(value); }
            @Override public void onError(Throwable error) { rx.onError(error); }
            @Override public void onComplete() { rx.onComplete(); }
            @Override public boolean isDisposed() { return rx.isDisposed(); }
        };
    }
}
