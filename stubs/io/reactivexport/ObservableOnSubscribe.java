// Stand-in for the SDK maker's repackaged RxJava (io.reactivexport), which must not be fetched:
// the source Observable.create hands on to RxJava 3's Observable.create.
package io.reactivexport;

public interface ObservableOnSubscribe<T> {
    void subscribe(ObservableEmitter<T> emitter) throws Throwable;
}
