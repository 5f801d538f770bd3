package com.instabug.library.core.ui;

/**
 * The two sides of a screen: the view (a fragment or activity, given back by getViewContext)
 * and the presenter that drives it.
 */
public interface BaseContract {

    interface View<T> {
        T getViewContext();
    }

    interface Presenter {
    }
}
