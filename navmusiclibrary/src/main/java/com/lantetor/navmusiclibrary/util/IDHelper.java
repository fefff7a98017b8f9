package com.lantetor.navmusiclibrary.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for songs and albums that have none of their own. They count down from the largest int, so
 * they stay apart from the media store's ids, which count up from 1.
 */
public class IDHelper {

    private static final AtomicInteger nextId = new AtomicInteger(Integer.MAX_VALUE);

    public static int getUniqueID() {
        return nextId.getAndDecrement();
    }
}
