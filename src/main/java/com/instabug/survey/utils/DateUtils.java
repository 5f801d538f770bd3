package com.instabug.survey.utils;

import com.instabug.library.util.TimeUtils;

import java.util.concurrent.TimeUnit;

public final class DateUtils {

    private DateUtils() {
    }

    /** Whole days from the given time, in seconds, to now. */
    public static int getDifferenceInDaysFromSeconds(long seconds) {
        return (int) TimeUnit.SECONDS.toDays(TimeUtils.currentTimeSeconds() - seconds);
    }
}
