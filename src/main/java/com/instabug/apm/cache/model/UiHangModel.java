/*
 * Accumulates total durations of large and small frame drops, both starting at zero and only
 * changed by adding through the increment methods.
 */
package com.instabug.apm.cache.model;

public class UiHangModel {

    private long largeDropsDuration = 0;
    private long smallDropsDuration = 0;

    public long getLargeDropsDuration() {
        return largeDropsDuration;
    }

    public long getSmallDropsDuration() {
        return smallDropsDuration;
    }

    public void incrementLargeDropsDuration(long endFrameUptimeTimeMicros) {
        largeDropsDuration += endFrameUptimeTimeMicros;
    }

    /**
     * The boxed argument is unboxed, so a null value throws NullPointerException.
     */
    public void incrementSmallDropsDuration(Long smallDropDurationMicros) {
        smallDropsDuration += smallDropDurationMicros;
    }
}
