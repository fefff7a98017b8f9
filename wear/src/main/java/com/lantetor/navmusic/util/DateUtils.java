package com.lantetor.navmusic.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Whole days from the first date to the second; partial days are dropped.
     */
    public static long getDifferenceDays(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }
}
