// Stand-in for the SDK maker's repackaged RxJava (io.reactivexport), which must not be fetched:
// hands on to RxJava 3's Disposable.
package io.reactivexport.disposables;

public interface Disposable {
    void dispose();

    boolean isDisposed();

    /** Wraps an RxJava 3 disposable. */
    static Disposable from(final io.reactivex.rxjava3.disposables.Disposable rx) {
        return new Disposable() {
            @Override public void dispose() { rx.dispose(); }
            @Override public boolean isDisposed() { return rx.isDisposed(); }
        };
    }
}
