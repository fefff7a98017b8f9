/*
 * Reads and writes user settings in the app-private preferences file named after the app_name
 * string, the same file ReviewHelper uses. Most accessors get their Context from
 * App.getAppContext(), while the circular-scrolling pair takes one from the caller. Writes use
 * apply(), so reads see the new value at once while the disk write is queued.
 */
package com.lantetor.navmusic.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;

public class SettingsUtil {
    /**
     * Preference keys; each setter must use the same key as its getter.
     */
    private static String DOWNLOAD_IMAGES_SETTING = "Download Images";
    private static String THEME_SETTING = "Current Theme";
    private static String DIGITAL_SETTING = "Digital Face";
    private static String CIRCULAR_SCROLLING = "Circular Scrolling";

    public static void SetDownloadImages(Boolean setting) {
        Context context = App.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(DOWNLOAD_IMAGES_SETTING, setting).apply();
    }

    /**
     * Returns true when nothing has been stored.
     */
    public static Boolean getDownloadImages() {
        Context context = App.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return prefs.getBoolean(DOWNLOAD_IMAGES_SETTING, true);
    }

    /**
     * Theme ids stored by SetCurrentTheme; GetCurrentTheme falls back to THEME_BROWN (0).
     */
    public static final int THEME_BROWN = 0, THEME_RED = 1, THEME_PURPLE = 2,
        THEME_BLUE = 3, THEME_GREEN = 4, THEME_GRAY = 5;

    public static void SetCurrentTheme(int setting) {
        Context context = App.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        prefs.edit().putInt(THEME_SETTING, setting).apply();
    }

    public static int GetCurrentTheme() {
        Context context = App.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return prefs.getInt(THEME_SETTING, THEME_BROWN);
    }

    public static void SetDigital(boolean digital) {
        Context context = App.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(DIGITAL_SETTING, digital).apply();
    }

    /**
     * Returns false when nothing has been stored.
     */
    public static boolean GetDigital() {
        Context context = App.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return prefs.getBoolean(DIGITAL_SETTING, false);
    }

    public static void SetCircularScrolling(Context context, boolean setting) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(CIRCULAR_SCROLLING, setting).apply();
    }

    /**
     * Circular scrolling is reported only on round screens (the is_round resource); other screens
     * always get false, whatever is stored.
     */
    public static boolean GetCircularScrolling(Context context) {
        if(context.getResources().getBoolean(R.bool.is_round)) {
            SharedPreferences prefs = getSharedPreferences(context);
            try {
                return prefs.getBoolean(CIRCULAR_SCROLLING, false);
            } catch (ClassCastException e) {
                e.printStackTrace();
                SetCircularScrolling(context, false);
                return false;
            }
        } else {
            return false;
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }
}
