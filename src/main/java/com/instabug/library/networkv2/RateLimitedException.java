package com.instabug.library.networkv2;

/**
 * The server answered 429: no more requests of this kind for {@link #getPeriod()} seconds.
 */
public class RateLimitedException extends Exception {

    private final int period;

    public RateLimitedException(int period) {
        super("Rate limited for " + period + " seconds");
        this.period = period;
    }

    public int getPeriod() {
        return period;
    }
}
