package com.lantetor.navmusic.util;

import java.util.Locale;

/**
 * Formats playback times for the now-playing screen.
 */
public class TimeStringHelper {

    /**
     * Minutes and seconds, e.g. 61000 gives "1:01".
     */
    public static String MillisecondsToString(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
