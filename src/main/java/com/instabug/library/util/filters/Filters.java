/*
 * Holds one value and replaces it with each filter's output, in the order apply is called. thenGet
 * returns the last result, or the initial value if no filter was applied.
 */
package com.instabug.library.util.filters;

/** Chains filters over a value: {@code Filters.applyOn(v).apply(f1).apply(f2).thenGet()}. */
public final class Filters<T> {

    private T value;

    private Filters(T value) {
        this.value = value;
    }

    public static <T> Filters<T> applyOn(T value) {
        return new Filters<>(value);
    }

    public Filters<T> apply(Filter<T> filter) {
        value = filter.apply(value);
        return this;
    }

    public T thenGet() {
        return value;
    }
}
