package com.instabug.library.networkv2.request;

import java.util.concurrent.CountDownLatch;

/**
 * Callbacks whose outcome is kept as a Runnable until {@link #get()} hands it to the caller, which
 * runs it on its own thread. The first outcome wins; {@link #completeIfNotCompleted()} ends the
 * wait with nothing to run.
 */
public abstract class DeferredCallBack<T, E> implements Request.Callbacks<T, E> {

    private final CountDownLatch done = new CountDownLatch(1);
    private Runnable outcome;

    protected abstract void deferredOnSucceeded(T response);

    protected abstract void deferredOnFailed(E error);

    @Override
    public void onSucceeded(T response) {
        complete(() -> deferredOnSucceeded(response));
    }

    @Override
    public void onFailed(E error) {
        complete(() -> deferredOnFailed(error));
    }

    public void completeIfNotCompleted() {
        complete(() -> { });
    }

    private synchronized void complete(Runnable runnable) {
        if (outcome == null) {
            outcome = runnable;
            done.countDown();
        }
    }

    public Runnable get() throws InterruptedException {
        done.await();
        synchronized (this) {
            return outcome;
        }
    }
}
