/*
 * A callback pair for repository results: the data on success, a throwable on failure.
 */
package com.instabug.featuresrequest.network.timelinerepository;

public interface RepositoryObserver<T> {

    void onDataChanged(T data);

    void onError(Throwable throwable);
}
