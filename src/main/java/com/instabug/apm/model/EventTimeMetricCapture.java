package com.instabug.apm.model;

import java.util.concurrent.TimeUnit;

/**
 * The moment of an event, caught once at creation: the wall clock (for timestamps sent to the
 * backend) and the monotonic clock (for durations between events).
 */
public class EventTimeMetricCapture {

    private final long timeStampMillis;
    private final long nanoTime;

    public EventTimeMetricCapture() {
        timeStampMillis = System.currentTimeMillis();
        nanoTime = System.nanoTime();
    }

    public long getNanoTime() {
        return nanoTime;
    }

    public long getMicroTime() {
        return TimeUnit.NANOSECONDS.toMicros(getNanoTime());
    }

    public long getTimeStampMicro() {
        return TimeUnit.MILLISECONDS.toMicros(getTimeStampMillis());
    }

    public long getTimeStampMillis() {
        return timeStampMillis;
    }

    public long getDurationMicroStartingFrom(EventTimeMetricCapture start) {
        return getMicroTime() - start.getMicroTime();
    }

    public long getDurationMillisStartingFrom(EventTimeMetricCapture start) {
        return TimeUnit.NANOSECONDS.toMillis(getNanoTime() - start.getNanoTime());
    }
}
