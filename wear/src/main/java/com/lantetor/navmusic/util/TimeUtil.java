/*
 * Formats the current time as a 12-hour clock without AM/PM in the default locale, so 14:05
 * becomes "2:05".
 */
package com.lantetor.navmusic.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtil {
    public static String getReadableTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("h:mm");
        return format.format(calendar.getTime());
    }
}
