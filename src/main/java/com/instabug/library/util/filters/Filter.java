package com.instabug.library.util.filters;

/** Turns a value into a filtered one. */
public interface Filter<T> {
    T apply(T t);
}
