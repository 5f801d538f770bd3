package com.instabug.library.core.ui;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * A presenter that holds its view weakly, so a closed screen can be collected.
 */
public abstract class BasePresenter<V extends BaseContract.View> {

    @Nullable
    protected WeakReference<V> view;

    public BasePresenter(V view) {
        this.view = new WeakReference<>(view);
    }
}
