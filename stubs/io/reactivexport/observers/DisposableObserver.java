// Stand-in for the SDK maker's repackaged RxJava (io.reactivexport), which must not be fetched:
// hands on to an RxJava 3 DisposableObserver that calls this one back.
package io.reactivexport.observers;

import io.reactivexport.disposables.Disposable;

public abstract class DisposableObserver<T> implements Disposable {
    private final io.reactivex.rxjava3.observers.DisposableObserver<T> rx = new io.reactivex.rxjava3.observers.DisposableObserver<T>() {
        @Override public void onNext(T t) { DisposableObserver.this.onNext(t); }
        @Override public void onError(Throwable e) { DisposableObserver.this.onError(e); }
        @Override public void onComplete() { DisposableObserver.this.onComplete(); }
    };

    public abstract void onNext(T t);

    public abstract void onError(Throwable e);

    public abstract void onComplete();

    @Override public final void dispose() { rx.dispose(); }

    @Override public final boolean isDisposed() { return rx.isDisposed(); }

    /** The RxJava 3 observer this one hands on to. */
    public final io.reactivex.rxjava3.observers.DisposableObserver<T> rx() { return rx; }
}
