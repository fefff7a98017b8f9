/*
 * Stand-in for the App Theme Helper library's ColorUtil (no registry serves that library).
 */
package com.kabouzeid.appthemehelper.util;

public final class ColorUtil {

    private ColorUtil() {
    }

    /** The colour made fully opaque. */
    public static int stripAlpha(int color) {
        return color | 0xff000000;
    }
}
