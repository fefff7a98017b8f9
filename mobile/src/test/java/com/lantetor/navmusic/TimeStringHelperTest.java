package com.lantetor.navmusic;

import static org.junit.Assert.assertEquals;

import com.lantetor.navmusic.util.TimeStringHelper;

import org.junit.Test;

/** The sheet's times: minutes and two-digit seconds, partial seconds dropped. */
public class TimeStringHelperTest {

    @Test
    public void minutesAndSeconds() {
        assertEquals("0:00", TimeStringHelper.MillisecondsToString(0));
        assertEquals("0:09", TimeStringHelper.MillisecondsToString(9999));
        assertEquals("1:01", TimeStringHelper.MillisecondsToString(61000));
        assertEquals("75:00", TimeStringHelper.MillisecondsToString(4500000));
    }
}
