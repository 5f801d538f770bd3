package com.instabug.library.util;

import android.content.Context;
import android.text.format.DateUtils;

public final class InstabugDateFormatter {

    private InstabugDateFormatter() {
    }

    /** A message's time (in seconds) as the day and time, or only the time when it is today. */
    public static String formatMessageDate(Context context, long messagedAtSeconds) {
        long millis = messagedAtSeconds * 1000;
        int flags = DateUtils.isToday(millis) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
