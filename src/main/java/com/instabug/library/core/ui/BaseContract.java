package com.instabug.library.core.ui;

/** A screen and the presenter that drives it. */
public interface BaseContract {

    interface View<V> {
        V getViewContext();
    }

    interface Presenter {
    }
}
