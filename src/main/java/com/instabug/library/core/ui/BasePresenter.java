package com.instabug.library.core.ui;

import java.lang.ref.WeakReference;

/** A presenter holding its view weakly, so a gone screen is not kept alive. */
public abstract class BasePresenter<V extends BaseContract.View> {

    protected WeakReference<V> view;

    public BasePresenter(V view) {
        this.view = new WeakReference<>(view);
    }
}
